// Stand-in for the Google Maps SDK: its only served version (17.0.0) is built on AndroidX fragments,
// which this support-library code cannot host, and the map renderer is not rebuilt.
// showInfoWindow builds the window from the map's InfoWindowAdapter, as the map would, and keeps it.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private float mZIndex;
    private Object mTag;
    private View mInfoWindow;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mZIndex = options.zIndex;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        // The contents view is kept bare, and with no adapter nothing is kept; the map would wrap
        // the contents in its default frame or draw a default title-and-snippet window.
        mInfoWindow = view;
    }

    /** The window that showInfoWindow built, or null. */
    public View getInfoWindowView() {
        return mInfoWindow;
    }
}
