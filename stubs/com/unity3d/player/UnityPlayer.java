// Stand-in for Unity's player (the engine that hosts this plug-in is not part of this build).
// It keeps the activity that Unity hands to plug-ins and logs each message sent to a Unity
// object under tag "Unity" as "object.method: message", where the start example and the tests
// read them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs; Unity delivers the message to the named object's method.
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
