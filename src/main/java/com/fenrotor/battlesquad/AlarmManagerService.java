/*
 * Runs four countdown timers on a background thread owned by the service, one tick per second, and
 * posts a notification when the item timer ends. Each timer is a preference count that climbs from
 * zero to its limit, plus a ready flag that is set once the limit is reached. The Request methods
 * reset a count to zero and clear its flag, and RequestAlarm also stores the notification text and
 * target class. Every tick copies each flag and the seconds left into public static fields, which
 * CheckTimeThread reports to the game. The preferences keep this state across service restarts.
 */
package com.fenrotor.battlesquad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmManagerService extends Service implements Runnable
{
    /**
     * Null while no loop runs; startService creates and starts a thread only when this is null.
     */
    Thread m_thread;
    /**
     * Volatile so the loop thread sees stopService clearing it without further locking.
     */
    volatile boolean m_bRun;

    static final String ON_ALARM = "demonghunter_OnAlarm";
    static final String PACKAGE = "demonghunter_package";
    static final String COUNT = "demonghunter_count";
    static final String MAX_COUNT = "demonghunter_max_count";
    static final String TITLE = "demonghunter_title";
    static final String MESSAGE = "demonghunter_message";
    static final String RECEIVE_ITEM = "demonghunter_ReceiveItem";
    public static boolean m_bReceiveItem = true;

    /**
     * Limits are counted in ticks of about one second: 3*60*60 = 10800, three hours for the item
     * timer.
     */
    static final int RECEIVE_ITEM_COUNT = 3*60*60;
    /**
     * Seconds left on the item timer as of the last tick; it holds the full limit until the first
     * tick.
     */
    public static int m_iReceiveItem = RECEIVE_ITEM_COUNT;

    static final String AD_COUNT = "demonghunter_ad_count";
    static final String AD_MAX_COUNT = "demonghunter_ad_max_count";
    static final String AD_POSSIBLE_ON = "demonghunter_ad_PossibleOn";
    /**
     * 7*60 = 420 ticks, about seven minutes.
     */
    static final int AD_POSSIBLE_ON_COUNT = 7*60;
    public static boolean m_bAdPossibleOn = true;
    public static int m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT;


    static final String AD2_COUNT = "demonghunter_ad2_count";
    static final String AD2_MAX_COUNT = "demonghunter_ad2_max_count";
    static final String AD2_POSSIBLE_ON = "demonghunter_ad2_PossibleOn";
    static final int AD2_POSSIBLE_ON_COUNT = 7*60;
    public static boolean m_bAd2PossibleOn = true;
    public static int m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT;

    static final String AD3_COUNT = "demonghunter_ad3_count";
    static final String AD3_MAX_COUNT = "demonghunter_ad3_max_count";
    static final String AD3_POSSIBLE_ON = "demonghunter_ad3_PossibleOn";
    /**
     * 12*60*60 = 43200 ticks, about twelve hours.
     */
    static final int AD3_POSSIBLE_ON_COUNT = 12*60*60;
    public static boolean m_bAd3PossibleOn = true;
    public static int m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        m_thread = null;
        // onCreate runs once per service instance, so further start requests reuse the running
        // loop instead of adding threads.
        startService();
    }
    @Override
    public void onDestroy() {
        // Stops and joins the loop before teardown; the join can wait about a second for the
        // current sleep and tick to finish.
        stopService();
        super.onDestroy();
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void run() {
        while(m_bRun)
        {
            try{
                // An interrupted sleep is only logged; the tick still runs, and the loop goes on
                // while m_bRun is true.
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            //Action
            // The Request methods lock the class too, so a reset never falls between a tick's
            // read and its write.
            synchronized (AlarmManagerService.class) { callAutoPlay(); }
        }
    }

    private void startService()
    {
        if (m_thread == null) {
            m_bRun = true;
            m_thread = new Thread(this);
            m_thread.start();
        }
    }
    private void stopService() {
        m_bRun = false;
        try {
            m_thread.join();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        m_thread = null;
    }

    private void callAutoPlay()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        // On the first run nothing is stored, so every flag is seeded true and every count at its
        // limit: all four start ready, and none counts until a Request method resets it.
        if(!pref.contains(RECEIVE_ITEM)){
            editor.putBoolean(RECEIVE_ITEM, true);
            editor.putInt(COUNT, RECEIVE_ITEM_COUNT);
            editor.putBoolean(AD_POSSIBLE_ON, true);
            editor.putInt(AD_COUNT, AD_POSSIBLE_ON_COUNT);
            editor.putBoolean(AD2_POSSIBLE_ON, true);
            editor.putInt(AD2_COUNT, AD2_POSSIBLE_ON_COUNT);
            editor.putBoolean(AD3_POSSIBLE_ON, true);
            editor.putInt(AD3_COUNT, AD3_POSSIBLE_ON_COUNT);
            editor.commit();
        }

        m_bReceiveItem = pref.getBoolean(RECEIVE_ITEM, false);
        int iReceiveCount = pref.getInt(COUNT, 0);
        // The remaining time is taken before the increment, so it lags the stored count by one:
        // after a reset the first tick reads 0, publishes 10800 and stores 1, and the tick after
        // the one that stores 10800 publishes 0.
        m_iReceiveItem = RECEIVE_ITEM_COUNT - iReceiveCount;
        // At the limit this block is skipped, so the count stays there and the flag is not
        // rewritten until a reset.
        if(iReceiveCount < RECEIVE_ITEM_COUNT)
        {
            iReceiveCount++;

            editor.remove(COUNT);
            editor.putInt(COUNT, iReceiveCount);
            editor.commit();

            // Only the tick whose increment reaches the limit sets the flag and may notify, so one
            // notification is posted per countdown.
            if(RECEIVE_ITEM_COUNT <= iReceiveCount){
                m_bReceiveItem = true;

                editor.remove(RECEIVE_ITEM);
                editor.putBoolean(RECEIVE_ITEM, m_bReceiveItem);
                editor.commit();

                // Notifies by default when RequestAlarm has never stored a choice.
                boolean bOnAlarm = pref.getBoolean(ON_ALARM, true);
                if( bOnAlarm ) {
                    // A partial wake lock keeps the CPU awake only while the vibration and
                    // notification are issued.
                    PowerManager manager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
                    wl.acquire();
                    // When RequestAlarm has stored nothing, the tap target is the app package plus
                    // ".MainActivity", and the title and message fall back to a fixed name.
                    SetNotification( this, pref.getString(PACKAGE, getPackageName() + ".MainActivity"), pref.getString(TITLE, "Demong Hunter"), pref.getString(MESSAGE, "Demong Hunter") );
                    wl.release();
                }
            }
        }

        m_bAdPossibleOn = pref.getBoolean(AD_POSSIBLE_ON, false);
        int iAdPossibleCount = pref.getInt(AD_COUNT, 0);
        m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT - iAdPossibleCount;
        // Same countdown as the item timer, over 420 ticks and with no notification.
        if(iAdPossibleCount < AD_POSSIBLE_ON_COUNT)
        {
            iAdPossibleCount++;

            editor.remove(AD_COUNT);
            editor.putInt(AD_COUNT, iAdPossibleCount);
            editor.commit();

            if(AD_POSSIBLE_ON_COUNT <= iAdPossibleCount){
                m_bAdPossibleOn = true;

                editor.remove(AD_POSSIBLE_ON);
                editor.putBoolean(AD_POSSIBLE_ON, m_bAdPossibleOn);
                editor.commit();
            }
        }

        m_bAd2PossibleOn = pref.getBoolean(AD2_POSSIBLE_ON, false);
        int iAd2PossibleCount = pref.getInt(AD2_COUNT, 0);
        m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT - iAd2PossibleCount;
        // Same countdown again, over 420 ticks.
        if(iAd2PossibleCount < AD2_POSSIBLE_ON_COUNT)
        {
            iAd2PossibleCount++;

            editor.remove(AD2_COUNT);
            editor.putInt(AD2_COUNT, iAd2PossibleCount);
            editor.commit();

            if(AD2_POSSIBLE_ON_COUNT <= iAd2PossibleCount){
                m_bAd2PossibleOn = true;

                editor.remove(AD2_POSSIBLE_ON);
                editor.putBoolean(AD2_POSSIBLE_ON, m_bAd2PossibleOn);
                editor.commit();
            }
        }

        m_bAd3PossibleOn = pref.getBoolean(AD3_POSSIBLE_ON, false);
        int iAd3PossibleCount = pref.getInt(AD3_COUNT, 0);
        m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT - iAd3PossibleCount;
        // Same countdown over 43200 ticks, about twelve hours.
        if(iAd3PossibleCount < AD3_POSSIBLE_ON_COUNT)
        {
            iAd3PossibleCount++;

            editor.remove(AD3_COUNT);
            editor.putInt(AD3_COUNT, iAd3PossibleCount);
            editor.commit();

            if(AD3_POSSIBLE_ON_COUNT <= iAd3PossibleCount){
                m_bAd3PossibleOn = true;

                editor.remove(AD3_POSSIBLE_ON);
                editor.putBoolean(AD3_POSSIBLE_ON, m_bAd3PossibleOn);
                editor.commit();
            }
        }
    }

    /**
     * Restarts the first ad timer: the next tick publishes 420, and the flag turns true about
     * seven minutes later. The class lock is the one run() holds around each tick.
     */
    public static synchronized void RequestAd(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(AD_POSSIBLE_ON);
        editor.putBoolean(AD_POSSIBLE_ON, false);

        editor.remove(AD_COUNT);
        editor.putInt(AD_COUNT, 0);
        editor.commit();
    }
    /**
     * Restarts the second ad timer the same way; it is ready again after 420 ticks.
     */
    public static synchronized void RequestAd2(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(AD2_POSSIBLE_ON);
        editor.putBoolean(AD2_POSSIBLE_ON, false);

        editor.remove(AD2_COUNT);
        editor.putInt(AD2_COUNT, 0);
        editor.commit();
    }
    /**
     * Restarts the third ad timer; it is ready again after 43200 ticks.
     */
    public static synchronized void RequestAd3(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(AD3_POSSIBLE_ON);
        editor.putBoolean(AD3_POSSIBLE_ON, false);

        editor.remove(AD3_COUNT);
        editor.putInt(AD3_COUNT, 0);
        editor.commit();
    }
    /**
     * Restarts the item timer and stores what its end notification shows. strPackage must be a
     * fully qualified activity class name for Class.forName, and with bOnAlarm false the flag
     * still turns true after 10800 ticks but nothing is posted.
     */
    public static synchronized void RequestAlarm(Context context, String strPackage, String strTitle, String strMessage, boolean bOnAlarm){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // The flag and count go out in one commit, so the stored pair is never half reset.
        editor.remove(RECEIVE_ITEM);
        editor.putBoolean(RECEIVE_ITEM, false);

        editor.remove(COUNT);
        editor.putInt(COUNT, 0);
        editor.commit();

        editor.remove(ON_ALARM);
        editor.putBoolean(ON_ALARM, bOnAlarm);
        editor.commit();

        if( pref.getString(PACKAGE, null) != null ) {
            editor.remove(PACKAGE);
        }
        editor.putString(PACKAGE, strPackage);
        editor.commit();

        if( pref.getString(TITLE, null) != null ) {
            editor.remove(TITLE);
        }
        editor.putString(TITLE, strTitle);
        editor.commit();

        if( pref.getString(MESSAGE, null) != null ) {
            editor.remove(MESSAGE);
        }
        editor.putString(MESSAGE, strMessage);
        editor.commit();
    }

    /**
     * Vibrates for 300 ms unless the ringer is silent or in an unlisted mode, then posts a
     * big-text notification whose tap opens the class named by strPackage.
     */
    private void SetNotification(Context context, String strPackage, String title, String msg)
    {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        boolean bVibrate = false;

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
            // If strPackage names no loadable class, the exception is logged and nothing is
            // posted.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Class.forName(strPackage)),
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

            // Id 0 is shared with AlarmManagerBroadcastReceiver, so this replaces any earlier
            // notification from either.
            nm.notify( 0, noti );
        }catch( Exception e ){
            Log.e("AlarmManagerService", "item notification failed", e);
            return;
        }
    }
}
