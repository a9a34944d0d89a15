package com.altevik.sepdar_v.servicesandbroadcasts;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles intents from GcmBroadcastReceiver. Every path reaches completeWakefulIntent so the wake
 * lock is released, even for ignored types.
 */
public class GcmIntentService extends IntentService {

	// Construct
	public GcmIntentService() {
		super("GcmIntentService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Ignored.

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// Ignored.

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Only ordinary messages are forwarded. They go out as an ordered broadcast, so
				// receivers run in priority order and may abort it.
				Intent in = new Intent("com.altevik.sepdar_v.DISPLAY_MESSAGE");
				in.putExtra("msg", intent.getStringExtra("msg"));
				in.putExtra("msg_id", intent.getStringExtra("msg_id"));
				// The collapse key is passed on under the name "type".
				in.putExtra("type", intent.getStringExtra("collapse_key"));
				in.setAction("com.altevik.sepdar_v.DISPLAY_MESSAGE"); 
				System.out.println(" Message of GCMIntentService :- " + intent.getStringExtra("msg")); 
				System.out.println(" msg_id in gcm  :- " + intent.getStringExtra("msg_id")); 

				sendOrderedBroadcast(in,null);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
