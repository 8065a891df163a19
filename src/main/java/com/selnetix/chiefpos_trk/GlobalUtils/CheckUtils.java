/*
 * Reports whether the device has a connected network, asking the system ConnectivityManager for
 * its active network.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks made before a page talks to the server.
 */
public class CheckUtils {

    /**
     * True when the device has a connected network, false otherwise.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the system service is unavailable, rather than throwing.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
