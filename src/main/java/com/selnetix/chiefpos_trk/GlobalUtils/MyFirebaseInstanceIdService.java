/*
 * Runs when Firebase issues a new instance ID token. The token is read and stored in preferences
 * under the mGcmRegisterid key, replacing any previous value.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken(); //抓到token

        SharePreferencesUtility.setGcmRegisterid(MyFirebaseInstanceIdService.this, SharedFunctions.mGcmRegisterid, refreshedToken);
        // Logs only that a refresh happened, under an empty tag, and never the token value.
        Log.d("", "Refreshed token"); //跳出refresh TOKEN

    }
}
