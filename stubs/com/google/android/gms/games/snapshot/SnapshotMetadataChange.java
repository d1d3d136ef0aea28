// Stand-in for Google Play Games: a change to a saved game's metadata; the stand-in keeps none.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
