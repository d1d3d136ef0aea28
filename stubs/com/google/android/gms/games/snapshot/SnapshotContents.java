// Stand-in for Google Play Games: the bytes of a saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
	byte[] mData;

	SnapshotContents(byte[] data) {
		mData = data.clone();
	}

	public byte[] readFully() throws IOException {
		return mData.clone();
	}

	public boolean writeBytes(byte[] content) {
		mData = content.clone();
		return true;
	}
}
