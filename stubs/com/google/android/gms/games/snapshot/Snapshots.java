// Stand-in for Google Play Games' saved games (the game server's side, in memory). Each saved
// game has a version and a last-modified time. open hands out a copy of the stored one;
// commitAndClose stores a copy opened at the stored version, and keeps one opened at an older
// version as a conflict, which the next open reports together with the stored one until
// resolveConflict stores the chosen contents.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {
	public static class OpenSnapshotResult {
		private final Status mStatus;
		private final Snapshot mSnapshot;
		private final Snapshot mConflictingSnapshot;
		private final String mConflictId;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
			mStatus = new Status(statusCode);
			mSnapshot = snapshot;
			mConflictingSnapshot = conflictingSnapshot;
			mConflictId = conflictId;
		}

		public Status getStatus() {
			return mStatus;
		}

		public Snapshot getSnapshot() {
			return mSnapshot;
		}

		public Snapshot getConflictingSnapshot() {
			return mConflictingSnapshot;
		}

		public String getConflictId() {
			return mConflictId;
		}
	}

	public static class CommitSnapshotResult {
		private final Status mStatus;

		CommitSnapshotResult(int statusCode) {
			mStatus = new Status(statusCode);
		}

		public Status getStatus() {
			return mStatus;
		}
	}

	/**
	 * Saved games are keyed by name only, so every account sees the same ones, unlike Play Games,
	 * which keeps them per player.
	 */
	private final Map<String, Snapshot> mStored = new HashMap<String, Snapshot>();
	private final Map<String, Snapshot> mConflicts = new HashMap<String, Snapshot>();

	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
		Snapshot stored = mStored.get(name);
		Snapshot conflict = mConflicts.get(name);
		if (!client.isConnected()) {
			return opened(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null);
		} else if (stored == null && !createIfNotFound) {
			return opened(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
		} else if (stored == null) {
			stored = store(name, 0, new byte[0]);
		} else if (conflict != null) {
			return opened(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, stored.copy(), conflict.copy(), name);
		}
		return opened(GamesStatusCodes.STATUS_OK, stored.copy(), null, null);
	}

	/**
	 * The metadata change is ignored, unlike Play Games, which applies it along with the contents.
	 */
	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		Snapshot stored = mStored.get(snapshot.name);
		byte[] data = snapshot.getSnapshotContents().mData;
		if (!client.isConnected() || stored == null) {
			return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED));
		} else if (snapshot.version == stored.version) {
			store(snapshot.name, stored.version + 1, data);
		} else {
			mConflicts.put(snapshot.name, new Snapshot(snapshot.name, snapshot.version, data, System.currentTimeMillis()));
		}
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
	}

	/** Closes an opened snapshot without storing it: open handed out a copy, so nothing is kept open. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
	}

	/** Stores the chosen snapshot's contents under the conflict's name and ends the conflict. */
	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
		// The client is not checked, so this stores even while signed out; Play Games needs a
		// connected client.
		Snapshot stored = mStored.get(conflictId);
		Snapshot resolved = store(conflictId, stored == null ? 0 : stored.version + 1, snapshot.getSnapshotContents().mData);
		mConflicts.remove(conflictId);
		return opened(GamesStatusCodes.STATUS_OK, resolved.copy(), null, null);
	}

	private static PendingResult<OpenSnapshotResult> opened(int status, Snapshot snapshot, Snapshot conflict, String conflictId) {
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(status, snapshot, conflict, conflictId));
	}

	private Snapshot store(String name, int version, byte[] data) {
		Snapshot snapshot = new Snapshot(name, version, data, System.currentTimeMillis());
		mStored.put(name, snapshot);
		return snapshot;
	}
}
