/*
 * Checks the push registration path through GCMHandler: the REGISTER request sent to the Google
 * services package and the REGISTRATION and RECEIVE broadcasts that answer it are expected to
 * become Unity messages or a notification. requestPushService always names AndroidManager with
 * onPushOk and onPushError, so every answer is awaited under the prefix AndroidManager.onPush.
 */
package com.fenrotor.battlesquad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.fenrotor.common.GCMHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();

	@After
	public void destroy() {
		controller.destroy();
	}

	private void requestPushService() {
		// The arguments are the sender id, the notification title, then the Unity object and its
		// success and error methods; the tests read them back as the sender extra, the
		// notification title and the message names.
		GCMHandler.requestPushService(activity, "123456789", "News", "AndroidManager", "onPushOk", "onPushError");
	}

	/** A broadcast of the push service to this app. */
	private void pushServiceSends(Intent intent) {
		// The broadcast carries the app's package name as its category; idling the main looper
		// then runs its delivery before the test reads any result.
		activity.sendBroadcast(intent.addCategory(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutThePushServiceTheErrorHandlerGetsNothing() throws Exception {
		// With no com.google.android.gsf package installed, the error handler is expected with an
		// empty argument.
		requestPushService();
		assertEquals("AndroidManager.onPushError: ", UnityLog.await("AndroidManager.onPush"));
	}

	@Test
	public void registrationRequestRepliesAndStoredKeyReachTheHandlers() throws Exception {
		// Installing the Google services package lets the request go out as a started service;
		// clearing first drops the services started during setup, so the next one read is the
		// REGISTER request.
		MainActivityTest.install(activity, "com.google.android.gsf");
		shadowOf(activity.getApplication()).clearStartedServices();
		requestPushService();
		Intent request = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("123456789", request.getStringExtra("sender"));

		pushServiceSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		assertEquals("AndroidManager.onPushOk: reg-1", UnityLog.await("AndroidManager.onPush"));
		pushServiceSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("AndroidManager.onPushError: SERVICE_NOT_AVAILABLE", UnityLog.await("AndroidManager.onPush"));

		// With a key already stored under registrationKey, a new request is expected to answer
		// with that key at once, without any REGISTRATION broadcast.
		GCMHandler.saveSetting(activity, "registrationKey", "reg-2");
		requestPushService();
		assertEquals("AndroidManager.onPushOk: reg-2", UnityLog.await("AndroidManager.onPush"));

		pushServiceSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A new event has begun"));
		// get(0) reads the first notification posted, so this relies on no notification having
		// been posted earlier in the test.
		Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new event has begun", shown.extras.getString(Notification.EXTRA_TEXT));
	}
}
