// Replacement for the licensing library's checker, standing for a licence server that always
// refuses: a key that is not a base64 X.509 RSA public key gives applicationError
// (ERROR_INVALID_PUBLIC_KEY); every other check gives dontAllow(NOT_LICENSED). It never allows.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class LicenseChecker {
	static final int NOT_LICENSED = 0x0231;

	private final PublicKey mPublicKey;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
		PublicKey key = null;
		try {
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT)));
		} catch (Exception e) {
			// checkAccess reports the invalid key
		}
		mPublicKey = key;
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		if (mPublicKey == null) {
			callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY);
		} else {
			// The library asks the licensing service or uses its policy's cached answer; here
			// every check with a valid key is refused.
			callback.dontAllow(NOT_LICENSED);
		}
	}
}
