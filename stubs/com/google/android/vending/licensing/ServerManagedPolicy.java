// Replacement for the licensing library's server-managed policy. The licence server that
// LicenseChecker stands for always refuses, so this policy never receives a licensed response
// to cache and never grants access.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	final Context context;
	final AESObfuscator obfuscator;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
		// Only keeps the arguments; the library's policy also implements allowAccess and caches
		// server responses.
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
