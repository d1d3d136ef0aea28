// Stand-in for Google Play Games (the game server): players, achievements, leaderboards and
// saved games, kept in memory for this device's signed-in player. A client signs in through
// com.google.android.gms.common.api.GoogleApiClient.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final PlayersApi Players = new PlayersApi();
	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final Snapshots Snapshots = new Snapshots();

	public static String getCurrentAccountName(GoogleApiClient client) {
		return client.getAccountName();
	}

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}

	public static final class PlayersApi {
		/** The player of the signed-in account, with an id made from the account; null while signed out. */
		public Player getCurrentPlayer(GoogleApiClient client) {
			String account = client.getAccountName();
			return account == null ? null : new Player(String.format("g%020d", account.hashCode() & 0xffffffffL));
		}
	}

	public static final class AchievementsApi {
		private final Set<String> mUnlocked = new LinkedHashSet<String>();

		/**
		 * The client is ignored, so unlocking works while signed out, unlike Play Games, which
		 * needs a connected client; unlocks are shared by every account.
		 */
		public synchronized void unlock(GoogleApiClient client, String id) {
			mUnlocked.add(id);
		}

		/** The achievements screen; its extras hold each unlocked achievement's id (true). */
		public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
			Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
			for (String id : mUnlocked) {
				intent.putExtra(id, true);
			}
			return intent;
		}
	}

	public static final class LeaderboardsApi {
		private final Map<String, Long> mBestScores = new LinkedHashMap<String, Long>();

		/**
		 * The client is ignored here too; a score replaces the stored one only if higher, e.g. 50
		 * then 40 keeps 50.
		 */
		public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			Long best = mBestScores.get(leaderboardId);
			if (best == null || best < score) {
				mBestScores.put(leaderboardId, score);
			}
		}

		/** The leaderboards screen; its extras hold each leaderboard's id with its best score. */
		public synchronized Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
			for (Map.Entry<String, Long> entry : mBestScores.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue().longValue());
			}
			return intent;
		}
	}
}
