/*
 * Holds the app's own C2D_MESSAGE permission name as a constant string.
 */
package com.selnetix.chiefpos_trk;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.selnetix.chiefpos_trk.permission.C2D_MESSAGE";
    }
}
