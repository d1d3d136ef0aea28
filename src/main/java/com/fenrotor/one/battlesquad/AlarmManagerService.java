/*
 * Keeps four persisted countdowns in default shared preferences and advances them from a
 * background thread once a second while the service is alive. Each countdown has a ready flag and
 * a count. On every tick the count rises toward its limit, the remaining ticks are copied into
 * public static fields that other code polls, and the flag is set once the limit is reached. The
 * static Request methods reset a countdown to zero, and RequestAlarm also stores what the item
 * notification shows. onCreate starts the thread, onDestroy stops and joins it, and the tick and
 * the Request methods share the class lock.
 */
package com.fenrotor.one.battlesquad;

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
	static final String ON_ALARM = "demonghunter_OnAlarm";
	static final String PACKAGE = "demonghunter_package";
	static final String TITLE = "demonghunter_title";
	static final String MESSAGE = "demonghunter_message";

	static final String RECEIVE_ITEM = "demonghunter_ReceiveItem";
	/**
	 * At one tick per second, 10800 ticks make three hours for the item countdown.
	 */
	static final int RECEIVE_ITEM_COUNT = 10800;
	static final String COUNT = "demonghunter_count";
	static final String MAX_COUNT = "demonghunter_max_count";
	
	static final String AD_POSSIBLE_ON = "demonghunter_ad_PossibleOn";
	/**
	 * At one tick per second, 420 ticks make seven minutes; the second ad countdown uses the same
	 * length.
	 */
	static final int AD_POSSIBLE_ON_COUNT = 420;
	static final String AD_COUNT = "demonghunter_ad_count";
	static final String AD_MAX_COUNT = "demonghunter_ad_max_count";
	
	static final String AD2_POSSIBLE_ON = "demonghunter_ad2_PossibleOn";
	static final int AD2_POSSIBLE_ON_COUNT = 420;
	static final String AD2_COUNT = "demonghunter_ad2_count";
	static final String AD2_MAX_COUNT = "demonghunter_ad2_max_count";
	
	static final String AD3_POSSIBLE_ON = "demonghunter_ad3_PossibleOn";
	/**
	 * At one tick per second, 43200 ticks make twelve hours.
	 */
	static final int AD3_POSSIBLE_ON_COUNT = 3600*12;
	static final String AD3_COUNT = "demonghunter_ad3_count";
	static final String AD3_MAX_COUNT = "demonghunter_ad3_max_count";

	/**
	 * These fields mirror the stored state and are rewritten on every tick; before the first tick
	 * each flag is true and each count is at its full length. The int fields hold the limit minus
	 * the count read before the increment, so they lag the stored count by one tick and stop at 0.
	 */
	public static boolean m_bReceiveItem = true;
	public static int m_iReceiveItem = RECEIVE_ITEM_COUNT;
	public static boolean m_bAdPossibleOn = true;
	public static int m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT;
	public static boolean m_bAd2PossibleOn = true;
	public static int m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT;
	public static boolean m_bAd3PossibleOn = true;
	public static int m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT;

	/**
	 * stopService writes this on the calling thread and the loop reads it, so volatile makes the
	 * stop visible and the loop exits after its current sleep and tick.
	 */
	volatile boolean m_bRun;
	Thread m_thread;

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		m_thread = null;
		startService();
	}
	
	@Override
	public void onDestroy()
	{
		stopService();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
	}
	
	public void run()
	{
		while(m_bRun)
		{
			try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
			// The Request methods lock the class too, so a reset never falls between a tick's read
			// and its write.
			synchronized (AlarmManagerService.class) { callAutoPlay(); }
		}
	}
	
	private void startService() 
	{
		// This guard keeps a second counting thread from starting if startService runs while one
		// is alive.
		if(m_thread != null)
			return;
		m_bRun = true;
		m_thread = new Thread(this);
		m_thread.start();
	}
	
	private void stopService() 
	{
		m_bRun = false;
		// join blocks until the loop sees m_bRun as false, which takes up to about one sleep plus
		// one tick.
		try { m_thread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
		m_thread = null;
	}
	
	// Called once per second: advances each countdown and flags it as ready when it completes.
	private void callAutoPlay() 
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		
        // On the first tick ever, the store is seeded with every flag true and every count at its
        // limit, so no countdown runs until a Request method resets it.
        if(!pref.contains(RECEIVE_ITEM))
		{
			//init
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
		// Remaining ticks are taken before the increment: with a stored count of 0 this gives
		// 10800, and the count then becomes 1.
		m_iReceiveItem = RECEIVE_ITEM_COUNT-iReceiveCount;
		if(iReceiveCount<RECEIVE_ITEM_COUNT)
		{
			iReceiveCount++;
			// commit applies removals before puts, so the key ends up holding the new count.
			editor.remove(COUNT);
			editor.putInt(COUNT, iReceiveCount);
			editor.commit();
			// This is true only on the tick that moves the count onto the limit, and later ticks
			// skip the whole block, so the flag and the notification happen once per reset.
			if(RECEIVE_ITEM_COUNT<=iReceiveCount)
			{
				m_bReceiveItem = true;
				editor.remove(RECEIVE_ITEM);
				editor.putBoolean(RECEIVE_ITEM, m_bReceiveItem);
				editor.commit();

				// This defaults to true when RequestAlarm has never stored a choice.
				boolean bOnAlarm = pref.getBoolean(ON_ALARM, true);
				if(bOnAlarm)
				{
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					// The partial wake lock keeps the CPU running only while the vibration starts
					// and the notification is posted.
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
					wl.acquire();

					// If RequestAlarm has never run, the tap opens the package's MainActivity and
					// both the title and the text fall back to the fixed string.
					SetNotification(this,
							pref.getString(PACKAGE, getPackageName()+".MainActivity"), 
							pref.getString(TITLE, "Demong Hunter"), 
							pref.getString(MESSAGE, "Demong Hunter"));
					
					wl.release();
				}
			}
		}
		
		//ad possible on 
		m_bAdPossibleOn = pref.getBoolean(AD_POSSIBLE_ON, false);
		// The three ad countdowns follow the same read, increment and flag steps as the item
		// countdown, but none of them posts a notification.
		int iPossibleOnCount = pref.getInt(AD_COUNT, 0);
		m_iAdPossibleOn = AD_POSSIBLE_ON_COUNT-iPossibleOnCount;
		if(iPossibleOnCount<AD_POSSIBLE_ON_COUNT)
		{
			iPossibleOnCount++;
			editor.remove(AD_COUNT);
			editor.putInt(AD_COUNT, iPossibleOnCount);
			editor.commit();
			if(AD_POSSIBLE_ON_COUNT<=iPossibleOnCount)
			{
				m_bAdPossibleOn = true;
				editor.remove(AD_POSSIBLE_ON);
				editor.putBoolean(AD_POSSIBLE_ON, m_bAdPossibleOn);
				editor.commit();
			}
		}
		
		m_bAd2PossibleOn = pref.getBoolean(AD2_POSSIBLE_ON, false);
		int iPossibleOnCount2 = pref.getInt(AD2_COUNT, 0);
		m_iAd2PossibleOn = AD2_POSSIBLE_ON_COUNT-iPossibleOnCount2;
		if(iPossibleOnCount2<AD2_POSSIBLE_ON_COUNT)
		{
			iPossibleOnCount2++;
			editor.remove(AD2_COUNT);
			editor.putInt(AD2_COUNT, iPossibleOnCount2);
			editor.commit();
			if(AD2_POSSIBLE_ON_COUNT<=iPossibleOnCount2)
			{
				m_bAd2PossibleOn = true;
				editor.remove(AD2_POSSIBLE_ON);
				editor.putBoolean(AD2_POSSIBLE_ON, m_bAd2PossibleOn);
				editor.commit();
			}
		}
		
		m_bAd3PossibleOn = pref.getBoolean(AD3_POSSIBLE_ON, false);
		int iPossibleOnCount3 = pref.getInt(AD3_COUNT, 0);
		m_iAd3PossibleOn = AD3_POSSIBLE_ON_COUNT-iPossibleOnCount3;
		if(iPossibleOnCount3<AD3_POSSIBLE_ON_COUNT)
		{
			iPossibleOnCount3++;
			editor.remove(AD3_COUNT);
			editor.putInt(AD3_COUNT, iPossibleOnCount3);
			editor.commit();
			if(AD3_POSSIBLE_ON_COUNT<=iPossibleOnCount3)
			{
				m_bAd3PossibleOn = true;
				editor.remove(AD3_POSSIBLE_ON);
				editor.putBoolean(AD3_POSSIBLE_ON, m_bAd3PossibleOn);
				editor.commit();
			}
		}
	}

	/**
	 * Clears the flag and zeroes the count. The next tick reports 420 remaining, and the flag
	 * turns true again after 420 ticks. Static synchronized locks the class object, the same lock
	 * the tick takes.
	 */
	public static synchronized void RequestAd(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.remove(AD_POSSIBLE_ON);
		editor.putBoolean(AD_POSSIBLE_ON, false);
		editor.remove(AD_COUNT);
		editor.putInt(AD_COUNT, 0);
		editor.commit();
	}
	
	public static synchronized void RequestAd2(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.remove(AD2_POSSIBLE_ON);
		editor.putBoolean(AD2_POSSIBLE_ON, false);
		editor.remove(AD2_COUNT);
		editor.putInt(AD2_COUNT, 0);
		editor.commit();
	}
	
	/**
	 * This is the same reset for the third countdown, which then needs 43200 ticks to become
	 * ready.
	 */
	public static synchronized void RequestAd3(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.remove(AD3_POSSIBLE_ON);
		editor.putBoolean(AD3_POSSIBLE_ON, false);
		editor.remove(AD3_COUNT);
		editor.putInt(AD3_COUNT, 0);
		editor.commit();
	}
	
	/**
	 * Restarts the item countdown and saves the notification settings. strPackage must be a fully
	 * qualified activity class name that Class.forName can load, or the notification is skipped
	 * and logged. These separate commits cannot interleave with a tick, because both hold the
	 * class lock.
	 */
	public static synchronized void RequestAlarm(Context context, String strPackage, String strTitle, String strMessage, boolean bOnAlarm)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		//init
		editor.remove(RECEIVE_ITEM);
		editor.putBoolean(RECEIVE_ITEM, false);
		editor.remove(COUNT);
		editor.putInt(COUNT, 0);
		editor.commit();

		//알람연결
		editor.remove(ON_ALARM);
		editor.putBoolean(ON_ALARM, bOnAlarm);
		editor.commit();

		//알람
		if(pref.getString(PACKAGE, null)!=null)
			editor.remove(PACKAGE);
		editor.putString(PACKAGE, strPackage);
		editor.commit();
		
		if(pref.getString(TITLE, null)!=null)
			editor.remove(TITLE);
		editor.putString(TITLE, strTitle);
		editor.commit();
		
		if(pref.getString(MESSAGE, null)!=null)
			editor.remove(MESSAGE);
		editor.putString(MESSAGE, strMessage);
		editor.commit();
	}

	/**
	 * Vibrates for 300 ms unless the ringer is silent, then posts an auto-cancelling notification
	 * whose tap opens the class named by strPackage. It uses id 0, the same id
	 * AlarmManagerBroadcastReceiver uses, so one replaces the other.
	 */
	@SuppressWarnings("deprecation")
	private void SetNotification(final Context context, String strPackage, String title, String msg)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean isVibrate = false;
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
			// Class.forName throws for an unknown name. The catch below then logs it, and
			// nothing is posted.
			Intent noti2launcher = new Intent(context, Class.forName(strPackage));
			// FLAG_UPDATE_CURRENT reuses and updates an existing matching PendingIntent for this
			// activity and request code 0 instead of creating another.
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
			mNotificationManager.notify(0, notification);
   	
		}
		catch (Exception e)
		{
			Log.e("AlarmManagerService", "item notification failed", e);
		}
	}
}
