// Stand-in for the Google Maps SDK: its only served version (17.0.0) is built on AndroidX fragments,
// which this support-library code cannot host, and the map renderer is not rebuilt.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        /**
         * With no target set, this builds a position whose target is null; the SDK rejects a null
         * target.
         */
        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
