/*
 * Drives MainActivity under Robolectric through the calls the game makes into it. Answers are read
 * from UnityLog by message prefix, or from Robolectric shadows of toasts, dialogs, started
 * activities and services. Each test builds a fresh activity through start(), which destroys any
 * earlier one, and destroy() closes the last one after the test. Two custom shadows replace
 * SoundPool, to count logo loads, and WebView, to refuse calls made off the main thread.
 */
package com.fenrotor.battlesquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Holds the activity built last; start() and destroy() keep only one alive at a time.
	 */
	private ActivityController<MainActivity> controller;

	/** Counts the logo sounds that are loaded from an asset. */
	@Implements(SoundPool.class)
	public static class CountingSoundPool extends ShadowSoundPool {
		/**
		 * Static, so tests reset it before the activity start they measure.
		 */
		static int assetLoads;

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			assetLoads++;
			// Any positive id lets the activity treat the sound as loaded.
			return 1;
		}
	}

	/** Refuses calls from another thread than the main one, as a device's WebView does. */
	@Implements(WebView.class)
	public static class MainThreadWebView extends ShadowWebView {
		@Implementation
		protected void setBackgroundColor(int color) {
			// Throws for any thread other than the main looper's, so a test fails when the
			// activity touches the WebView from the calling thread.
			if (Looper.myLooper() != Looper.getMainLooper()) throw new RuntimeException("WebView called on thread " + Thread.currentThread().getName());
			super.setBackgroundColor(color);
		}
	}

	private MainActivity start() {
		if (controller != null) controller.destroy();
		// setup() runs the activity through create, start and resume, so start-up side effects
		// have happened when this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	@After
	public void destroy() {
		controller.destroy();
	}

	private static String last(String prefix) throws InterruptedException {
		// Waits for a message with the prefix and returns only the text after it.
		return UnityLog.await(prefix).substring(prefix.length());
	}

	private static WebView webView(MainActivity activity) {
		// The content view's first child is a container whose first child is the WebView.
		return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	@Config(shadows = CountingSoundPool.class)
	public void startUpAddsHiddenWebViewPlaysLogoGoesImmersiveStartsTimersAndSendsTime() throws Exception {
		// Reset here because the class-wide count may carry loads from earlier tests.
		CountingSoundPool.assetLoads = 0;
		MainActivity activity = start();
		// The WebView is added at start but stays hidden until updateWebView shows it.
		assertEquals(View.GONE, webView(activity).getVisibility());
		assertEquals(1, CountingSoundPool.assetLoads);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// Start-up must start the alarm service.
		assertEquals(AlarmManagerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// The time report is twelve digits followed by four "|"-separated numbers.
		assertTrue(last("AndroidManager.onCheckTime: ").matches("\\d{12}(\\|\\d+){4}"));
	}

	@Test
	@Config(shadows = CountingSoundPool.class)
	public void soundSettingDecidesWhetherTheNextStartPlaysTheLogo() {
		// The sound setting is saved and read by the next start, which this test builds with
		// start().
		start().requestSetFX("false");
		CountingSoundPool.assetLoads = 0;
		assertFalse(start().IsSoundOn());
		// With sound off, the new start loads no logo sound.
		assertEquals(0, CountingSoundPool.assetLoads);
		// Turning sound back on in the second activity makes the third start load the logo once.
		controller.get().requestSetFX("true");
		start();
		assertEquals(1, CountingSoundPool.assetLoads);
	}

	@Test
	public void defaultLanguageIsTheDevicesLanguage() throws Exception {
		// Changing the qualifiers sets the device locale before the activity is built.
		RuntimeEnvironment.setQualifiers("ko-rKR");
		start().requestDefaultLanguage();
		assertEquals("ko", last("AndroidManager.onDefaultLanguage: "));
	}

	@Test
	public void networkStateNamesTheConnectedNetwork() throws Exception {
		MainActivity activity = start();
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// Each row gives the Wi-Fi and mobile states in turn: Wi-Fi only, mobile only, neither.
		NetworkInfo.State[][] cases = { { NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED },
				{ NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED }, { NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED } };
		String[] expected = { "TYPE_WIFI", "TYPE_MOBILE", "TYPE_NONE" };
		for (int i = 0; i < cases.length; i++) {
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, cases[i][0]));
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, cases[i][1]));
			activity.requestCheckNetworkState("Login");
			assertEquals(expected[i], last("AndroidManager.onCheckNetworkStateLogin: "));
			// Any connected network counts for the direct check; the Wi-Fi check holds only in the
			// first case.
			assertEquals(i < 2, activity.requestDirectCheckNetworkState());
			assertEquals(i == 0, activity.requestDirectCheckNetworkWifiState());
		}
	}

	@Test
	public void checkPermissionAsksForStorageThenPhoneStateAndCountsTheRequests() throws Exception {
		MainActivity activity = start();
		activity.checkPermission();
		// The first step shows "1/2" with the storage text and asks for both storage permissions
		// together.
		assertEquals("1/2\n" + activity.getString(com.fenrotor.battlesquad.resources.R.string.txt_check_permission_storage), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		// Each request is counted in the default preferences under the permission's short name.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("WRITE_EXTERNAL_STORAGE", 0));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 100 is the combined check; granting storage answers YES_STORAGE and moves
		// on to phone state as step 2/2.
		activity.onRequestPermissionsResult(100, null, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals("YES_STORAGE", last("AndroidManager.onCheckPermissionAll: "));
		assertEquals("2/2\n" + activity.getString(com.fenrotor.battlesquad.resources.R.string.txt_check_permission_phone_state), ShadowToast.getTextOfLatestToast());
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("READ_PHONE_STATE", 0));

		// Denying phone state makes the whole check answer NO.
		activity.onRequestPermissionsResult(100, null, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("NO", last("AndroidManager.onCheckPermissionAll: "));
	}

	@Test
	public void singlePermissionChecksAnswerAtOnceOrAfterTheRequest() throws Exception {
		MainActivity activity = start();
		activity.checkPermissionAccount();
		// The account check asks with request code 102 and answers only after the result arrives.
		assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(102, null, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("NO", last("AndroidManager.onCheckPermissionAccount: "));

		activity.checkPermissionMovie();
		assertEquals(activity.getString(com.fenrotor.battlesquad.resources.R.string.txt_check_permission_storage_movie), ShadowToast.getTextOfLatestToast());
		// The movie check uses code 101 and answers YES_STORAGE when both storage permissions are
		// granted.
		activity.onRequestPermissionsResult(101, null, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals("YES_STORAGE", last("AndroidManager.onCheckPermissionMovie: "));

		// Before any denial, a missing storage permission reads as NO.
		assertEquals("NO", activity.IsPermissionStorage());
		activity.checkPermissionStorage();
		activity.onRequestPermissionsResult(104, null, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals("NO", last("AndroidManager.onCheckPermissionStorage: "));
		// After a denial without a rationale to show, the state reads NO_RATIONALE; once a
		// rationale is to be shown it reads NO again.
		assertEquals("NO_RATIONALE", activity.IsPermissionStorage());
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertEquals("NO", activity.IsPermissionStorage());

		// With the permissions granted, the checks below answer YES at once, without a request.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.checkPermissionAccount();
		assertEquals("YES", last("AndroidManager.onCheckPermissionAccount: "));
		activity.checkPermissionStorage();
		assertEquals("YES", last("AndroidManager.onCheckPermissionStorage: "));
		assertEquals("YES", activity.IsPermissionStorage());

		activity.requestGotoSetting();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// Opens this app's details screen in system settings, addressed by its package URI.
		assertEquals("package:com.fenrotor.battlesquad", settings.getDataString());
	}

	@Test
	public void versionSignatureAndRuntimeAreReported() throws Exception {
		MainActivity activity = start();
		byte[] certificate = "signing certificate".getBytes("UTF-8");
		// Gives the installed package one known signing certificate for the signature report.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { new Signature(certificate) };
		activity.requestCheckVersion();
		// The report begins with package name, version name, version code and country, joined by
		// "|".
		assertTrue(last("AndroidManager.onCheckVersion: ").startsWith("com.fenrotor.battlesquad|1.0|1|US|"));
		activity.requestCheckSign();
		// The signature report is the Base64 of the certificate's SHA-1 digest, with the DEFAULT
		// flags' trailing newline.
		assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.DEFAULT), last("AndroidManager.onCheckSign: "));
		activity.requestCheckRuntimeMode();
		// The runtime report is 35, then "|", then the VM version.
		assertEquals("35|" + System.getProperty("java.vm.version"), last("AndroidManager.onCheckRuntimeMode: "));
	}

	/**
	 * Registers a package with the shadow package manager and returns the stored info, so a test
	 * can change fields such as its label afterwards.
	 */
	static PackageInfo install(Context context, String packageName) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.applicationInfo.processName = packageName;
		shadowOf(context.getPackageManager()).installPackage(app);
		return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(packageName);
	}

	@Test
	public void checkAppReportsListedToolsAndPatchersOnly() throws Exception {
		MainActivity activity = start();
		// With nothing installed or running from the checked list, no onCheckApp message is sent.
		activity.requestCheckApp();
		UnityLog.await("AndroidManager.onCheckTime");
		assertFalse(UnityLog.sent().toString().contains("onCheckApp"));

		// A listed package that is both installed and running is reported as package, label and
		// language.
		install(activity, "cn.luomao.gamekiller").applicationInfo.nonLocalizedLabel = "Game Killer";
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "cn.luomao.gamekiller";
		shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
		activity.requestCheckApp();
		assertEquals("cn.luomao.gamekiller|Game Killer|en", last("AndroidManager.onCheckApp: "));

		// The running process becomes the app itself, so only the installed package below can
		// trigger the report.
		process.processName = activity.getPackageName();
		install(activity, "com.forpda.lp");
		activity.requestCheckApp();
		// A package without a label is reported with an empty middle field.
		assertEquals("com.forpda.lp||en", last("AndroidManager.onCheckApp: "));
	}

	@Test
	public void licenceCheckIsRefusedOrFailsOnABadKey() throws Exception {
		MainActivity activity = start();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// A well-formed key from a fresh pair that the licence answer does not match: the check is
		// refused with dontAllow:561.
		activity.requestCheckLVL(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
		assertEquals("dontAllow:561", last("AndroidManager.onCheckLVL: "));
		activity.requestCheckLVL("not a key");
		// A key that cannot be decoded ends in applicationError:5.
		assertEquals("applicationError:5", last("AndroidManager.onCheckLVL: "));
	}

	@Test
	public void shareAndScreenShotSendTheFileAsContentUri() throws Exception {
		MainActivity activity = start();
		// The file is written to the app's private files, where the content URI below points.
		try (FileOutputStream out = activity.openFileOutput("shot.png", Context.MODE_PRIVATE)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		activity.requestShare("subject", "title", "text", "/storage/game/shot.png", "Share with");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Only the file name of the given path is kept, so the shared stream is the app's own
		// content URI for files/shot.png.
		assertEquals("content://com.fenrotor.battlesquad/files/shot.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.name = "com.example.chat.Share";
		chat.activityInfo.applicationInfo = new ApplicationInfo();
		chat.activityInfo.packageName = chat.activityInfo.applicationInfo.packageName = "com.example.chat";
		// Registers one handler for PNG sends, so a screenshot aimed at the chat target finds an
		// activity.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), chat);
		activity.requestScreenShot("subject", "title", "text", "shot.png", "chat");
		assertEquals("chatSuccess", last("AndroidManager.onRequestScreenShot: "));
		// The send is addressed explicitly to the matched component.
		assertEquals(new ComponentName("com.example.chat", "com.example.chat.Share"), shadowOf(activity).getNextStartedActivity().getComponent());
		activity.requestScreenShot("subject", "title", "text", "shot.png", "mail");
		// No handler is registered for the mail target, so that request reports mailFail.
		assertEquals("mailFail", last("AndroidManager.onRequestScreenShot: "));
	}

	@Test
	public void launchForPackageStartsAnInstalledAppOnlyOnRun() throws Exception {
		MainActivity activity = start();
		ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
		// Registers an activity with a launcher filter so the package counts as launchable.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);

		activity.requestLaunchForPackage("com.example.game", "Check");
		assertEquals("com.example.game|Check|valid", last("AndroidManager.onLaunchForPackage: "));
		// Check only reports that the package is valid and starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.requestLaunchForPackage("com.example.game", "Run");
		assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
		activity.requestLaunchForPackage("com.example.missing", "Run");
		// An unknown package is reported as none.
		assertEquals("com.example.missing|Run|none", last("AndroidManager.onLaunchForPackage: "));
	}

	@Test
	public void vibrateUnlessTheRingerIsSilent() {
		MainActivity activity = start();
		activity.requestVibrate(500);
		Vibrator vibrator = activity.getSystemService(Vibrator.class);
		// The shadow records the length of the last vibration.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		activity.requestVibrate(700);
		// In silent ringer mode the 700 ms request is ignored, so the recorded length stays 500.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	@Config(shadows = MainThreadWebView.class)
	public void webViewLoadsOnceMovesShowsAndPassesPageMessages() throws Exception {
		MainActivity activity = start();
		WebView webView = webView(activity);
		// The arguments are url, a reload flag, visibility, then left, top, right and bottom
		// margins.
		activity.updateWebView("https://example.com/a", false, true, 1, 2, 3, 4);
		assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, webView.getVisibility());
		FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
		activity.updateWebView("https://example.com/b", false, false, 1, 2, 3, 4);
		// The same call without the reload flag keeps the loaded page but applies the new
		// visibility.
		assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, webView.getVisibility());
		activity.updateWebView("https://example.com/b", true, false, 1, 2, 3, 4);
		assertEquals("https://example.com/b", shadowOf(webView).getLastLoadedUrl());
		// Sets a colour first so the change to transparent can be seen.
		webView.setBackgroundColor(Color.WHITE);
		// Called from a worker thread, as the game would; the WebView shadow throws unless the
		// activity hands the call to the main thread.
		Thread unity = new Thread(activity::makeTransparentWebViewBackground);
		unity.start();
		unity.join();
		// Runs the work the activity posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(webView).getBackgroundColor());

		// An empty queue polls as null.
		assertNull(activity.pollWebViewMessage());
		final Object page = shadowOf(webView).getJavascriptInterface("UnityInterface");
		final Method push = page.getClass().getMethod("pushMessage", String.class);
		// The page can reach pushMessage only because of this annotation.
		assertTrue(push.isAnnotationPresent(JavascriptInterface.class));
		push.setAccessible(true);
		// Pages call the interface off the main thread, so the message is pushed from a separate
		// thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					push.invoke(page, "closed");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}).start();
		String message = null;
		// Polls for up to about five seconds until the pushed message comes out of the queue.
		for (int i = 0; i < 500 && message == null; i++, Thread.sleep(10)) {
			message = activity.pollWebViewMessage();
		}
		assertEquals("closed", message);
	}

	@Test
	public void messagesAreToastsAndComplaintsAreDialogs() {
		MainActivity activity = start();
		activity.showMessage("short");
		assertEquals("short", ShadowToast.getTextOfLatestToast());
		// showMessage gives a short toast and showMessageLong a long one.
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		activity.showMessageLong("long");
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// Complaints are shown as an alert dialog rather than a toast.
		activity.complain("Purchase failed");
		assertEquals("Purchase failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
