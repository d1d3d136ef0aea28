// Stand-in for Google Play Games: one version of a saved game, as Snapshots opens it.
package com.google.android.gms.games.snapshot;

public class Snapshot {
	final String name;
	final int version;
	private final SnapshotContents mContents;
	private final SnapshotMetadata mMetadata;

	Snapshot(String name, int version, byte[] data, long lastModified) {
		this.name = name;
		this.version = version;
		mContents = new SnapshotContents(data);
		mMetadata = new SnapshotMetadata(lastModified);
	}

	Snapshot copy() {
		return new Snapshot(name, version, mContents.mData, mMetadata.getLastModifiedTimestamp());
	}

	public SnapshotContents getSnapshotContents() {
		return mContents;
	}

	public SnapshotMetadata getMetadata() {
		return mMetadata;
	}
}
