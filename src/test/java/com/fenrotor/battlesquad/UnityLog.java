/*
 * Collects the messages logged under tag Unity in Robolectric's ShadowLog. await polls for
 * messages with a given prefix and marks them taken in one set shared by all callers, so each
 * message is returned at most once and a later await finds only newer ones.
 */
package com.fenrotor.battlesquad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** What the plug-in sent to Unity: the Unity stand-in logs each message under tag "Unity". */
final class UnityLog {
	/**
	 * Identity, not equality, tells apart two log items with the same text, so a repeated message
	 * can be awaited again.
	 */
	private static final Set<ShadowLog.LogItem> taken = Collections.newSetFromMap(new IdentityHashMap<ShadowLog.LogItem, Boolean>());

	static List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			sent.add(item.msg);
		}
		return sent;
	}

	/** Runs the main looper until messages starting with prefix come (10 s at most); takes them and returns the newest. */
	static String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String newest = null;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
				if (item.msg.startsWith(prefix) && taken.add(item)) newest = item.msg;
			}
			if (newest != null) return newest;
			Thread.sleep(10);
		}
		throw new AssertionError("no " + prefix + " in " + sent());
	}
}
