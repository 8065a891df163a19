// Stand-in for the Google Maps SDK: its only served version (17.0.0) is built on AndroidX fragments,
// which this support-library code cannot host, and the map renderer is not rebuilt.
// Keeps its markers, camera and listeners and draws nothing; the getters let a test fire them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCameraPosition;
    private boolean mMyLocationEnabled;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * There is no main-thread check here, whereas the SDK throws IllegalStateException when a map
     * method is called off the main thread.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mMarkers.size(), options);
        mMarkers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.position;
    }

    /** No animation: the camera is where the update puts it at once. */
    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.position;
    }

    /**
     * The flag is only stored; the SDK throws SecurityException when this is enabled without a
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

}
