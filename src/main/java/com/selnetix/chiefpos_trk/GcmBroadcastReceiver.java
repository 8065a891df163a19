/*
 * Hands each incoming GCM broadcast to GCMIntentService, starting it while holding a wake lock so
 * the device stays awake meanwhile.
 */
package com.selnetix.chiefpos_trk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

// 使GCM廣播可被WakefulService接收
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, GCMIntentService.class);
		startWakefulService(context, intent);
	}

}
