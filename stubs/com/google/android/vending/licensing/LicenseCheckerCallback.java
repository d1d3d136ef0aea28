// Replacement for the licensing library's callback contract: the three answers a licence check
// can give.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	/**
	 * The library defines error codes 1 to 6; only this one is kept.
	 */
	int ERROR_INVALID_PUBLIC_KEY = 5;

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
