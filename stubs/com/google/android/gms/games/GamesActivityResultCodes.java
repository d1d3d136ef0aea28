// Stand-in for Google Play Games: result code of a games screen whose client must sign in again.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
