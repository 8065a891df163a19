/*
 * Handles GCM events through the GCMBaseIntentService callbacks. A new registration id is
 * rebroadcast as "gcmGetRegIdBroadCast" for other components, and each message's "message" text
 * becomes a notification through generateNotification. Tapping the notification reopens
 * MainActivity when it is visible, otherwise FlashPictureActivity. Either way a fixed string is
 * passed in the "GcmIntentExtras" extra.
 */
package com.selnetix.chiefpos_trk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selnetix.chiefpos_trk.Activity.FlashPictureActivity;
import com.selnetix.chiefpos_trk.Activity.MainActivity;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The string is passed to the superclass as the sender id to register with.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.d("GCM", "get regId from server : " + registrationId);
		Log.d("###", "get regId from server : " + registrationId);
		// Other components receive the id from this broadcast under the extra key "regId".
		Intent intent = new Intent("gcmGetRegIdBroadCast");
		intent.putExtra("regId", registrationId);
		this.sendBroadcast(intent);

	}

	@Override
	public void onUnregistered(Context context, String registrationId) {

	}

	@Override
	public void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// The third argument is a fixed label, not a link taken from the message.
		generateNotification(context, message, "go to news(own msg)");
	}

	public static void generateNotification(Context context, String message, String url) {
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent;
		// If MainActivity is showing, CLEAR_TOP with SINGLE_TOP brings the existing instance
		// forward instead of creating another, and a flag records that news should open from
		// there. Otherwise FlashPictureActivity starts in a new task.
		if (ViewControl.isMainActivityVisible()) {
			notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ViewControl.setOpenNewsFromMainActivity(true);
		} else {
			notificationIntent = new Intent(context, FlashPictureActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		notificationIntent.putExtra("GcmIntentExtras", url);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, whose extras are replaced by the latest.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setPriority(Notification.PRIORITY_MAX)
				.setWhen(when)
				.setAutoCancel(true)
				.setTicker(message)
				.setContentTitle("")
				.setContentText(message)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setLargeIcon(BitmapFactory
						.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setContentIntent(contentIntent)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)	//聲音與震動
				.build();

		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(0, notification);
	}

	@Override
	public void onError(Context context, String errorId) {

	}

}
