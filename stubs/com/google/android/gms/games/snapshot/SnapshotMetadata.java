// Stand-in for Google Play Games: what is known of a saved game besides its bytes.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
	private final long mLastModifiedTimestamp;

	SnapshotMetadata(long lastModifiedTimestamp) {
		mLastModifiedTimestamp = lastModifiedTimestamp;
	}

	public long getLastModifiedTimestamp() {
		return mLastModifiedTimestamp;
	}
}
