/*
 * Decides from the result array of a runtime permission request whether every requested permission
 * was granted.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.pm.PackageManager;

/**
 * Checks of the results given to onRequestPermissionsResult.
 */
public class PermissionSettings {

    /**
     * True when at least one permission was asked and every one of them was granted.
     */
    public static boolean verifyAllPermissions(int[] grantResults) {
        // An empty array, as given when the request is interrupted, counts as not granted.
        if (grantResults == null || grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
