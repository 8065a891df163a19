// Stand-in for Firebase's FirebaseInstanceId: the served one needs a configured Firebase project.
// getInstance().getToken() gives a token made once for this install (a random UUID kept in prefs).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId sInstance;

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /**
     * The token here is never null and is made on the first call, whereas Firebase returns null
     * until its token has been generated.
     */
    public synchronized String getToken() {
        if (mToken != null) return mToken;
        Context app = currentApplication();
        if (app == null) {
            mToken = UUID.randomUUID().toString();
            return mToken;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mToken = prefs.getString(KEY_TOKEN, null);
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, mToken).apply();
        }
        return mToken;
    }

    /** getInstance() takes no context; the running application is the process's own. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
