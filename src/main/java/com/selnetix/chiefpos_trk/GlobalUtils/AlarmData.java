/*
 * Two countdown timers do nothing on each tick and, when they run out, broadcast the same
 * ALARM_INTENT action through the context they were built with. Both send an identical action with
 * no extras, so a receiver cannot tell from the intent which timer fired.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

public class AlarmData {



    // 完成新增會員 Timer --------------------------------------------------
    public static class CompleteAddMemberCDTimer extends CountDownTimer {

        public Context context;

        /**
         * millisInFuture and countDownInterval go straight to CountDownTimer; the stored context
         * is used only in onFinish, so it must still be usable when the timer ends.
         */
        public CompleteAddMemberCDTimer(Context context, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.context = context;
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {

            final String broadcastStr = BroadcastMSG.ALARM_INTENT;
            Intent intent = new Intent();
            intent.setAction( broadcastStr );
            context.sendBroadcast(intent);

        }

    }




    // 閃爍圖片 Timer --------------------------------------------------
    public static class FlashPictureCDTimer extends CountDownTimer {

        public Context context;

        public FlashPictureCDTimer(Context context, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.context = context;
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {

            final String broadcastStr = BroadcastMSG.ALARM_INTENT;
            Intent intent = new Intent();
            intent.setAction( broadcastStr );
            context.sendBroadcast(intent);

        }

    }

}
