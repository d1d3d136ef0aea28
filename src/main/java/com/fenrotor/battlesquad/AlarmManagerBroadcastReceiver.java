/*
 * Shows a one-shot reminder notification and starts the background timer service at boot.
 * setOnetimeTimer saves a title and message to the default shared preferences and schedules a
 * wake-up alarm that broadcasts back to this receiver. onReceive then reads that pair back and
 * posts it through SetNotification, which vibrates first unless the ringer is silent. CancelAlarm
 * removes the pending alarm, and a BOOT_COMPLETED broadcast instead starts AlarmManagerService so
 * its per-second countdown runs again.
 */
package com.fenrotor.battlesquad;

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
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Every intent other than the boot broadcast is treated as the alarm firing, so the stored
        // title and message are shown whatever action it carries.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
        {
            try {
                // A failure to start the service is swallowed, which leaves the countdown stopped
                // until something else starts it.
                mAlarmManagerService = context.startService(new Intent(context, AlarmManagerService.class));
            } catch (Exception e) {
                // fail to start service
            }
        }
        else
        {
            // The one-shot alarm of setOnetimeTimer: show what it stored.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SetNotification(context, pref.getString(TITLE, ""), pref.getString(MESSAGE, ""));
        }
    }

    //Stop
    public void CancelAlarm(Context context)
    {
        // The intent and request code 0 match setOnetimeTimer, so getBroadcast yields an equal
        // PendingIntent and cancel removes that alarm.
        Intent intent = new Intent(context,AlarmManagerBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    //Start
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public void setOnetimeTimer(Context context, String strTitle, String strMessage, long lTime)
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);

        // Title and message go to preferences, not intent extras; onReceive reads them back under
        // the same keys, and a later call overwrites both.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        if( pref.getString(TITLE, null) != null) {
            editor.remove(TITLE);
        }
        editor.putString(TITLE, strTitle);
        editor.commit();

        if(pref.getString(MESSAGE, null) != null) {
            editor.remove(MESSAGE);
        }
        editor.putString(MESSAGE, strMessage);
        editor.commit();

        // Each call gets an equal PendingIntent, and set replaces any alarm already scheduled with
        // it, so only the latest timer stays pending.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        // lTime is a delay in milliseconds from now: an lTime of 60000 fires about one minute
        // after the call and wakes the device if it sleeps.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lTime, pi);
    }

    private void SetNotification(Context context, String title, String msg)
    {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        boolean bVibrate = false;

        // Silent mode gives no vibration, normal and vibrate modes both give a 300 ms buzz, and
        // any other value leaves it off.
        switch (am.getRingerMode())
        {
            case AudioManager.RINGER_MODE_SILENT:
                bVibrate = false;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                bVibrate = true;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                bVibrate = true;
                break;
        }

        if( bVibrate ) {
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(300);
        }

        try {
            // The tap target is the package name plus ".MainActivity"; if that class cannot be
            // loaded, or building or posting throws, the method returns without a notification.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Class.forName(context.getPackageName() + ".MainActivity")),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(msg);
            bigTextStyle.setBigContentTitle(title);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setAutoCancel(true)
                    .setSmallIcon(context.getResources().getIdentifier("app_icon_noti", "drawable", context.getPackageName()))
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(bigTextStyle)
                    .setTicker(msg)
                    .setContentIntent(contentIntent);
            Notification noti = mBuilder.build();

            // AlarmManagerService also posts with id 0, so each post replaces the previous one
            // from either class.
            nm.notify( 0, noti );
        }catch( Exception e ){
            return;
        }
    }
}
