package com.fenrotor.battlesquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	@After
	public void destroy() {
		if (controller != null) controller.destroy();
	}

	@Test
	public void startUpAddsHiddenWebViewGoesImmersiveStartsTimersAndSendsTime() throws Exception {
		MainActivity activity = start();
		ViewGroup layer = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView webView = (WebView) layer.getChildAt(0);
		assertEquals(View.GONE, webView.getVisibility());
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		assertEquals(AlarmManagerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(UnityLog.await("AndroidManager.onCheckTime: ").matches("AndroidManager.onCheckTime: \\d{12}(\\|\\d+){4}"));
	}
}
