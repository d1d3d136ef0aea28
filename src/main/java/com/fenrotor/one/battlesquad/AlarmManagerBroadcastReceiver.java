/*
 * Schedules, cancels and delivers a one-shot notification alarm, and starts AlarmManagerService
 * once the device has booted. setOnetimeTimer commits a title and message to default shared
 * preferences, then arms an RTC_WAKEUP alarm aimed at this receiver. When that alarm fires,
 * onReceive reads the two values back and posts a notification. CancelAlarm rebuilds the same
 * PendingIntent so the pending alarm can be removed. The keys used here differ from the service's
 * prefixed keys, so the two sets of values never overlap.
 */
package com.fenrotor.one.battlesquad;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver
{
	private ComponentName mAlarmManagerService;
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The boot broadcast starts the service; any other action is the alarm set in
		// setOnetimeTimer, which shows what it stored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			try
			{
				mAlarmManagerService = context.startService(new Intent(context, AlarmManagerService.class));
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Empty strings are used when the keys were never stored, so the notification still
			// posts, with blank text.
			SetNotification(context, pref.getString(TITLE, ""), pref.getString(MESSAGE, ""));
		}
	}
	
	public void CancelAlarm(Context context)
	{
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// The intent names this receiver with no action or extras and uses request code 0, as
		// setOnetimeTimer does, so the system matches it to the armed PendingIntent and cancel
		// removes that alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	public void setOnetimeTimer(Context context, String strTitle, String strMessage, long lTime)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// The keys "title" and "message" are the same strings as TITLE and MESSAGE, and each value
		// is committed before the alarm is armed so onReceive can read it.
		if(pref.getString("title", null)!=null)
			editor.remove(TITLE);
		editor.putString(TITLE, strTitle);
		editor.commit();
		if(pref.getString("message", null)!=null)
			editor.remove(MESSAGE);
		editor.putString(MESSAGE, strMessage);
		editor.commit();

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// lTime is a delay in milliseconds from now, so 60000 fires about a minute later. An alarm
		// set with an equal PendingIntent replaces the earlier one, so only the latest timer stays
		// pending.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lTime, pi);
	}

	@SuppressWarnings("deprecation")
	private void SetNotification(final Context context, String title, String msg)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean isVibrate = false;
		// Silent mode gives no vibration, vibrate and normal modes both give a 300 ms pulse, and
		// any other mode leaves isVibrate false.
		switch (am.getRingerMode())
		{
		case AudioManager.RINGER_MODE_SILENT:
			isVibrate = false;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			isVibrate = true;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			isVibrate = true;
			break;
		}
		
		if (isVibrate)
		{
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);
		}
		
		try
		{
			// The tap target is the class named by the app package plus ".MainActivity"; if that
			// class cannot be loaded, the catch drops the notification.
			Intent noti2launcher = new Intent(context, Class.forName(context.getPackageName() + ".MainActivity"));
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, noti2launcher, PendingIntent.FLAG_UPDATE_CURRENT);
	
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(msg);
			bigTextStyle.setBigContentTitle(title);
			NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setSmallIcon(context.getResources().getIdentifier("app_icon_noti", "drawable", context.getPackageName()))
			.setContentTitle(title)
			.setContentText(msg)
			.setStyle(bigTextStyle)
			.setTicker(msg)
			.setContentIntent(contentIntent);
					
			Notification notification = mBuilder.build();
			// AlarmManagerService also posts with id 0, so a new notification from either class
			// replaces the one shown.
			mNotificationManager.notify(0, notification);
   	
		}
		catch (Exception e)
		{
			
		}
	}
}
