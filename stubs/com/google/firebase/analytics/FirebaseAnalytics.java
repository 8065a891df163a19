// Stand-in for Firebase Analytics: the served versions need AndroidX and a Firebase project, and
// analytics is not rebuilt. logEvent writes the event to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Names and params are logged as given; the SDK checks event names and drops events whose name
     * is invalid.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("event ").append(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : params.keySet()) {
                sb.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        Log.i(TAG, sb.append('}').toString());
    }
}
