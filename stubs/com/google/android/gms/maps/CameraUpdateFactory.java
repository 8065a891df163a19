// Stand-in for the Google Maps SDK: its only served version (17.0.0) is built on AndroidX fragments,
// which this support-library code cannot host, and the map renderer is not rebuilt.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * This works at any time, unlike the SDK, which throws until the maps library has been
     * initialised.
     */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
