/*
 * Drives MainActivity's Google Play Games calls under Robolectric and reads each answer back from
 * the Unity messages through UnityLog.await. Each test gets its own set-up activity from the field
 * initializers and destroys it afterwards. signIn adds a Google account and waits for the login
 * answer, which the later tests need before achievements, leaderboards or saves. call reaches the
 * private save and load methods by reflection and strips the shared message prefix, so the tests
 * compare only the payload.
 */
package com.fenrotor.battlesquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	/**
	 * JUnit makes a new test instance for every test method, so each test gets a fresh activity;
	 * setup() runs it through create, start and resume before the test body starts.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();

	@After
	public void destroy() {
		controller.destroy();
	}

	private void signIn() throws Exception {
		// Without an account of type com.google the login answer ends in failed, as the first test
		// shows, so the account is added before logging in.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
		activity.SetGoogleApiClientLogin();
		// Blocks until the login answer arrives, because the calls that follow rely on sign-in
		// having finished.
		UnityLog.await("AndroidManager.ResultSetGoogleApiClientLogin: ");
	}

	private String call(String method, Object... args) throws Exception {
		// The argument count chooses the signature: one argument means (int), as for
		// savedGamesLoad, and two mean (int, String), as for savedGamesUpdate; the boxed Integer
		// unwraps into the int parameter on invoke.
		Method saveOrLoad = MainActivity.class.getDeclaredMethod(method, args.length == 1 ? new Class<?>[] { int.class } : new Class<?>[] { int.class, String.class });
		saveOrLoad.setAccessible(true);
		saveOrLoad.invoke(activity, args);
		// Waits for any message with the shared prefix and cuts that prefix off, so
		// AndroidManager.ResultSetGoogleApiClientSave: 1 comes back as Save: 1.
		return UnityLog.await("AndroidManager.ResultSetGoogleApiClient").replaceFirst("AndroidManager.ResultSetGoogleApiClient", "");
	}

	@Test
	public void signInNeedsAGoogleAccountAndGivesThePlayerId() throws Exception {
		activity.SetGoogleApiClientLogin();
		assertEquals("AndroidManager.ResultSetGoogleApiClientLogin: failed", UnityLog.await("AndroidManager.ResultSetGoogleApiClientLogin: "));
		assertFalse(activity.IsConnectedGoogleApiClient());

		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		activity.SetGoogleApiClientLogin();
		assertTrue(UnityLog.await("AndroidManager.ResultSetGoogleApiClientLogin: ").matches(".*: g\\d{20}"));
		// GET_ACCOUNTS is granted first, so checkPermissionCloud can then be expected to report
		// the account name.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		activity.checkPermissionCloud();
		assertEquals("AndroidManager.onCheckPermissionCloud: player@example.com", UnityLog.await("AndroidManager.onCheckPermissionCloud: "));

		activity.SetGoogleApiClientLogout();
		assertFalse(activity.IsConnectedGoogleApiClient());
	}

	@Test
	public void achievementsAndLeaderboardsShowWhatWasUnlockedAndTheBestScore() throws Exception {
		signIn();
		activity.SetGoogleApiClientAchievements("first_win");
		activity.SetGoogleApiClientLeaderboards("stage_1", 1200);
		// The lower second score for the same leaderboard must not replace the best one, so the
		// leaderboards intent is still expected to carry 1200.
		activity.SetGoogleApiClientLeaderboards("stage_1", 900);

		activity.SetGoogleApiClientShowAchievements();
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertTrue(shown.intent.getBooleanExtra("first_win", false));
		activity.SetGoogleApiClientShowLeaderboards();
		Intent leaderboards = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(1200, leaderboards.getLongExtra("stage_1", 0));

		// Feeds the saved request code back with RESULT_RECONNECT_REQUIRED, as if the achievements
		// screen had closed with it, and expects the client to end up disconnected.
		activity.onActivityResult(shown.requestCode, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertFalse(activity.IsConnectedGoogleApiClient());
	}

	@Test
	public void cloudSaveLoadsBackAndFailsWhenSignedOut() throws Exception {
		signIn();
		assertEquals("Save: 1", call("savedGamesUpdate", 1, "level=3"));
		assertEquals("LoadSuccess: level=3", call("savedGamesLoad", 1));
		activity.SetGoogleApiClientLogout();
		// After logout a load is expected to fail with an empty payload.
		assertEquals("LoadFailed: ", call("savedGamesLoad", 1));
	}

	@Test
	public void conflictResolvesToTheNewerSnapshotUnlessItIsEmpty() throws Exception {
		signIn();
		// Each row is this device's bytes, the other device's bytes and the expected load: slot 2
		// expects the later write newer to win, and slot 3 expects the earlier kept because the
		// later write is empty.
		String[][] cases = { { "mine", "newer", "newer" }, { "kept", "", "kept" } };
		for (int slot = 2; slot < 4; slot++) {
			String[] contents = cases[slot - 2];
			// another device saves over a version this one saved already
			Snapshot first = Games.Snapshots.open(activity.mGoogleApiClient, "save" + slot + ".lkt", true).await().getSnapshot();
			// Both handles are opened before either commits, so the second commit starts from the
			// same version as the first and conflicts with it.
			Snapshot second = Games.Snapshots.open(activity.mGoogleApiClient, "save" + slot + ".lkt", true).await().getSnapshot();
			first.getSnapshotContents().writeBytes(contents[0].getBytes());
			Games.Snapshots.commitAndClose(activity.mGoogleApiClient, first, SnapshotMetadataChange.EMPTY_CHANGE);
			// The pause separates the two commits in time, since the expected winner is the one
			// committed later.
			Thread.sleep(5);
			second.getSnapshotContents().writeBytes(contents[1].getBytes());
			Games.Snapshots.commitAndClose(activity.mGoogleApiClient, second, SnapshotMetadataChange.EMPTY_CHANGE);

			assertEquals("LoadSuccess: " + contents[2], call("savedGamesLoad", slot));
		}
	}
}
