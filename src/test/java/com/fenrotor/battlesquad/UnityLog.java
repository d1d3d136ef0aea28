package com.fenrotor.battlesquad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the plug-in sent to Unity: the Unity stand-in logs each message under tag "Unity". */
final class UnityLog {
	static List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			sent.add(item.msg);
		}
		return sent;
	}

	/** Runs the main looper until a message starting with prefix was sent (10 s at most); returns the newest. */
	static String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> sent = sent();
			for (int j = sent.size() - 1; j >= 0; j--) {
				if (sent.get(j).startsWith(prefix)) return sent.get(j);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + prefix + " in " + sent());
	}
}
