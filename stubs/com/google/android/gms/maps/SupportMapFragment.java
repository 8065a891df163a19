// Stand-in for the Google Maps SDK: its only served version (17.0.0) is built on AndroidX fragments,
// which this support-library code cannot host, and the map renderer is not rebuilt.
// A v4 Fragment with an empty view; getMapAsync calls back with a GoogleMap that draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back on the main looper, as the map does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // The callback is posted at once, whether or not the view exists; the SDK holds it until
        // the fragment's map is ready.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
