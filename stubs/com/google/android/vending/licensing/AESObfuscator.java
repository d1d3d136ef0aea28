// Replacement for the licensing library's obfuscator. It holds what the real one derives its
// key from; the refusing licence server (see LicenseChecker) never gives the policy anything
// to store, so nothing is obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator {
	final byte[] salt;
	final String applicationId;
	final String deviceId;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		// Only keeps the arguments; the library derives an AES key from them here.
		this.salt = salt;
		this.applicationId = applicationId;
		this.deviceId = deviceId;
	}
}
