package com.altevik.sepdar_v.servicesandbroadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationCreationBroadcastReceiver extends BroadcastReceiver {

	// Built in method it will call in every received intent
	@Override
	public void onReceive(Context context, Intent intent) {
		// Reads the msg and msg_id extras that GcmIntentService puts on the broadcast.
		sendNotification(context, intent.getExtras().getString("msg") , intent.getExtras().getString("msg_id"));
	}
	
	private void sendNotification(Context context, String msg, String msg_id) {
	}

}
