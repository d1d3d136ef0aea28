// Stand-in for Google Play services: the result of a call. The stand-in's calls finish before
// they return, so await() hands the result over at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public R await() {
		return mResult;
	}
}
