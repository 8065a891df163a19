// Stand-in for the Google Maps SDK: its only served version (17.0.0) is built on AndroidX fragments,
// which this support-library code cannot host, and the map renderer is not rebuilt.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMyLocationButtonEnabled = true;
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

}
