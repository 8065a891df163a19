/*
 * Logs a Firebase Analytics event under the given name. The parameters are the stored member card
 * number and the current date and time. sendGAEvent builds an empty Bundle and passes it to
 * GetGlobleGAData, which fills it in place and returns it.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;
import android.os.Bundle;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GAUtils {
    public static void sendGAEvent(Context context, String name) {
        // FirebaseAnalytics.getInstance returns the shared instance for this context, so calling
        // it per event does not create a new analytics client.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // 给 GA Event 预设值
        Bundle params = new Bundle();

        // 加入全域
        params = GetGlobleGAData(context, params);

        firebaseAnalytics.logEvent(name, params);
    }

    /**
     * 加入全域
     *
     * @param context {@link Context}
     * @return 加入全域的Bundle
     */
    public static Bundle GetGlobleGAData(Context context, Bundle params) {

        // If reading preferences or formatting the date throws, the error is printed and the
        // bundle comes back unchanged, possibly empty, so the event is still logged.
        try {
            String memberCard = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
            String date = StringParser.getDateFormat(ConnectData.getCurrentDateString());
            String time = StringParser.getTimeFormat(ConnectData.getCurrentTimeString());

            // The parameter keys are the literal text shown, and the time value joins the
            // formatted date and time with a single space.
            params.putString("卡號", memberCard);
            params.putString("時間", date + " " + time);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return params;
    }
}
