/*
 * Exercises the alarm and timer paths, reading AlarmManagerService's progress from the default
 * SharedPreferences it shares with the test (COUNT, RECEIVE_ITEM). The service is created directly
 * and destroyed after each use, because Robolectric does not run a started service. awaitTrue and
 * UnityLog.await keep idling the main looper so that posted work runs while they wait. Further
 * tests cover the one-shot alarm receiver of both store builds and the boot broadcast.
 */
package com.fenrotor.battlesquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();
	/**
	 * This is the same default preferences file the service writes, so the values read here follow
	 * its ticks.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);

	@After
	public void destroy() {
		controller.destroy();
	}

	private static void awaitTrue(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each round so
		// that posted work can change the condition.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checked once more, so a condition that became true in the last round still passes;
		// otherwise the assertion fails with the given message.
		assertTrue(what, condition.call());
	}

	/** Runs the timer service until the item countdown, one tick from its end, completes. */
	private void finishItemCountdown() throws Exception {
		// Starting at RECEIVE_ITEM_COUNT - 1 leaves a single tick, so the countdown completes soon
		// after the service starts instead of after the full count.
		prefs.edit().putInt(AlarmManagerService.COUNT, AlarmManagerService.RECEIVE_ITEM_COUNT - 1).commit();
		ServiceController<AlarmManagerService> service = Robolectric.buildService(AlarmManagerService.class).create();
		awaitTrue("item countdown completes", () -> prefs.getBoolean(AlarmManagerService.RECEIVE_ITEM, false));
		service.destroy();
	}

	@Test
	public void itemAlarmNotifiesWithTheStoredTextWhenItsCountdownCompletes() throws Exception {
		activity.requestAlarm(MainActivity.class.getName(), "Reward", "Your item is ready", true);
		// requestAlarm is expected to reset COUNT to 0; the -1 default tells that apart from a
		// missing key.
		assertEquals(0, prefs.getInt(AlarmManagerService.COUNT, -1));
		finishItemCountdown();
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("Reward", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your item is ready", shown.extras.getString(Notification.EXTRA_TEXT));

		notifications.cancelAll();
		// With the last argument false the same countdown is expected to complete without a
		// notification; cancelAll above cleared the first one, so the count checks only this run.
		activity.requestAlarm(MainActivity.class.getName(), "Reward", "Your item is ready", false);
		finishItemCountdown();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void requestAdRestartsTheAdCountdownThatOnCheckTimeShows() throws Exception {
		ServiceController<AlarmManagerService> service = Robolectric.buildService(AlarmManagerService.class).create();
		// Waits for the service's first tick, seen as RECEIVE_ITEM being written at all, before
		// restarting the ad countdown.
		awaitTrue("first tick", () -> prefs.contains(AlarmManagerService.RECEIVE_ITEM));
		activity.requestAd();
		String time = "";
		// Up to five onCheckTime messages are read, because ticks from before requestAd can still
		// carry the old value; only a message ending in |419|0|0 stops the loop.
		for (int i = 0; i < 5 && !time.endsWith("|419|0|0"); i++) {
			time = UnityLog.await("AndroidManager.onCheckTime: ");
		}
		assertTrue(time, time.endsWith("|419|0|0"));
		service.destroy();
	}

	@Test
	public void oneShotAlarmNotifiesAndCanBeCancelled() throws Exception {
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		AlarmManagerBroadcastReceiver receiver = new AlarmManagerBroadcastReceiver();
		receiver.setOnetimeTimer(activity, "Come back", "Energy is full", 60000);
		activity.requestAlarmCancel();
		assertNull(alarms.peekNextScheduledAlarm());

		receiver.setOnetimeTimer(activity, "Come back", "Energy is full", 60000);
		// Sends the scheduled PendingIntent by hand and idles the looper, which delivers it to the
		// receiver the way the alarm would.
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Come back", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

		// the copy of the other store build
		com.fenrotor.one.battlesquad.AlarmManagerBroadcastReceiver other = new com.fenrotor.one.battlesquad.AlarmManagerBroadcastReceiver();
		other.setOnetimeTimer(activity, "Come back soon", "Energy is full", 60000);
		// onReceive is called directly with an explicit intent instead of through an alarm.
		other.onReceive(activity, new Intent(activity, other.getClass()));
		assertEquals("Come back soon", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void bootStartsTheTimerService() {
		shadowOf(activity.getApplication()).clearStartedServices();
		// The boot broadcast is expected to make a receiver start AlarmManagerService; clearing
		// the started services first makes that one the next read.
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AlarmManagerService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
