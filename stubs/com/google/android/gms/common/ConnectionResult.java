// Stand-in for Google Play services (sign-in and game server, see GoogleApiClient): the result of
// a failed connection. This stand-in has no sign-in screen, so a failure has no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public boolean hasResolution() {
		// Always false here, unlike Play services, which reports true when an intent can resolve
		// the failure.
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
