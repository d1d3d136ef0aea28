/*
 * Handles the two push-service broadcasts: a registration reply is passed to GCMHandler as a token
 * or an error, and a pushed message becomes a notification.
 */
package com.fenrotor.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the push service's broadcasts: the registration reply goes to GCMHandler, and a push
 * message is shown as a notification titled with the pushTitle that requestPushService stored.
 */
public class GCMReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A reply with a registration_id is a success; without one, the error extra is passed on,
		// and that may itself be null.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			if (registrationId != null) {
				GCMHandler.acceptDeviceToken(registrationId);
			} else {
				GCMHandler.acceptError(intent.getStringExtra("error"));
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			// Falls back to an empty title when no pushTitle has been stored.
			String title = PreferenceManager.getDefaultSharedPreferences(context).getString("pushTitle", "");
			String message = intent.getStringExtra("message");
			try {
				// The activity class is looked up by name under the app's package, so a missing
				// class throws and skips the notification; FLAG_UPDATE_CURRENT with request code 0
				// reuses one pending intent and refreshes its extras.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Class.forName(context.getPackageName() + ".MainActivity")),
						PendingIntent.FLAG_UPDATE_CURRENT);
				// The small icon is looked up by resource name at run time, and getIdentifier
				// yields 0 when no such drawable exists.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true)
						.setSmallIcon(context.getResources().getIdentifier("app_icon_noti", "drawable", context.getPackageName()))
						.setContentTitle(title)
						.setContentText(message)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title))
						.setContentIntent(contentIntent);
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
			} catch (ClassNotFoundException e) {
				// no activity to open: nothing is shown
			}
		}
	}
}
