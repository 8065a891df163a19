// Stand-in for the old GCM client's GCMBaseIntentService: that client is served nowhere and push is
// Google's service. It hands a registration to onRegistered and a message intent to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class GCMBaseIntentService extends IntentService {

    /** Actions of the intents that GcmBroadcastReceiver passes on (see its manifest filter). */
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        mSenderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        try {
            Context context = getApplicationContext();
            if (ACTION_REGISTRATION.equals(intent.getAction())) {
                String error = intent.getStringExtra("error");
                String unregistered = intent.getStringExtra("unregistered");
                if (error != null) {
                    onError(context, error);
                } else if (unregistered != null) {
                    onUnregistered(context, unregistered);
                } else {
                    onRegistered(context, intent.getStringExtra("registration_id"));
                }
            } else if (ACTION_RECEIVE.equals(intent.getAction())) {
                // Every RECEIVE intent reaches onMessage here; the GCM client passes a
                // deleted_messages notice to onDeletedMessages instead.
                onMessage(context, intent);
            }
        } finally {
            // GcmBroadcastReceiver starts this service with startWakefulService.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
