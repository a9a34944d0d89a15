package com.altevik.sepdar_v.servicesandbroadcasts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.altevik.sepdar_v.R;

public class NotificationCreationBroadcastReceiver extends BroadcastReceiver {

	// Built in method it will call in every received intent
	@Override
	public void onReceive(Context context, Intent intent) {
		// Reads the msg and msg_id extras that GcmIntentService puts on the broadcast.
		sendNotification(context, intent.getExtras().getString("msg") , intent.getExtras().getString("msg_id"));
	}
	
	/**
	 * Posts msg under the app's icon and name, one notification per msg_id; a tap opens the app and
	 * dismisses it.
	 */
	private void sendNotification(Context context, String msg, String msg_id) {
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(msg)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, 0))
				.setAutoCancel(true)
				.build();
		NotificationManager manager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(msg_id, 0, notification);
	}

}
