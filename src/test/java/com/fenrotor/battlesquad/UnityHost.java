/*
 * Prepares the device before the activity starts, so MainActivity's onCreate already finds the
 * account, the Google services package, a package signature and a bindable billing service. Each
 * command line then goes through call, which picks a method by name and argument count and
 * converts the text arguments. The main looper is idled after every command, so posted callbacks
 * and their Unity messages print right after the command that caused them.
 */
package com.fenrotor.battlesquad;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.vending.billing.UnpaidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start example: plays Unity's part. It launches MainActivity as Android does, creates the
 * timer service (Android runs a started service, Robolectric doesn't), makes the device one with
 * Google services, then runs the command file named by -Dcommands, one call a line:
 * method TAB arg... on MainActivity, Class.method TAB arg... for a static plug-in call (the
 * activity passed where Unity passes currentActivity), or wait TAB seconds; # starts a comment.
 * Every message to Unity is printed (tag "Unity").
 * Run: mvn -B -ntp -q test -Dtest=UnityHost -Dcommands=examples/session.tsv
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	@Test
	public void run() throws Exception {
		// Robolectric's log output, including the messages under tag Unity, goes to standard
		// output.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		MainActivityTest.install(app, "com.google.android.gsf");
		// Puts one signature, built from fixed text, on the app's own package info, so code that
		// reads the package signatures finds an entry.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("app signing certificate".getBytes(StandardCharsets.UTF_8)) };
		// Binding with the billing action and package com.android.vending connects to UnpaidStore
		// with three products; payWith is never called here, so every purchase ends as canceled.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"),
				new UnpaidStore(app, "{\"productId\":\"gem_10\",\"price\":\"$0.99\",\"title\":\"10 gems\"}",
						"{\"productId\":\"gem_50\",\"price\":\"$3.99\",\"title\":\"50 gems\"}",
						"{\"productId\":\"starter_pack\",\"price\":\"$1.99\",\"title\":\"Starter pack\"}"));

		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
		ServiceController<AlarmManagerService> service = Robolectric.buildService(AlarmManagerService.class).create();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			// The -1 limit keeps trailing empty fields, so a trailing tab still passes an empty
			// string argument.
			String[] words = line.split("\t", -1);
			if (words[0].equals("wait")) {
				// Fractional seconds work: 1.5 waits 1500 ms, idling the main looper every 20 ms
				// so that timers and callbacks run meanwhile.
				long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
				while (System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
			} else {
				Object result = call(activity.get(), words);
				// invoke returns null for void methods, so only calls that give a result are
				// printed.
				if (result != null) System.out.println(words[0] + " -> " + result);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		activity.destroy();
		service.destroy();
	}

	private static Object call(Activity activity, String[] words) throws Exception {
		// The last dot splits the class from the method: GCMHandler.requestPushService gives class
		// GCMHandler and method requestPushService, while with no dot, dot is -1 and substring(0)
		// keeps the whole word as a MainActivity method.
		int dot = words[0].lastIndexOf('.');
		Class<?> type = dot < 0 ? MainActivity.class : plugInClass(words[0].substring(0, dot));
		String name = words[0].substring(dot + 1);
		for (Method method : type.getDeclaredMethods()) {
			Class<?>[] parameters = method.getParameterTypes();
			// A first parameter of type Activity is filled with the activity and not counted
			// against the line's words, so a method taking (Activity, String) matches a line with
			// one argument.
			int given = parameters.length > 0 && parameters[0] == Activity.class ? 1 : 0;
			// Only the name and the remaining parameter count are compared, so among overloads
			// with the same count the first one getDeclaredMethods returns is used.
			if (!method.getName().equals(name) || parameters.length - given != words.length - 1) continue;
			Object[] args = new Object[parameters.length];
			if (given == 1) args[0] = activity;
			for (int i = given; i < parameters.length; i++) {
				String word = words[i - given + 1];
				Class<?> p = parameters[i];
				// Only int, long and boolean are converted, and Boolean.valueOf gives false for
				// any word but true in any case; every other parameter gets the raw string.
				args[i] = p == int.class ? Integer.valueOf(word) : p == long.class ? Long.valueOf(word) : p == boolean.class ? Boolean.valueOf(word) : word;
			}
			method.setAccessible(true);
			// Methods on MainActivity run on the activity, but plug-in calls pass null as the
			// target, so they must be static.
			return method.invoke(dot < 0 ? activity : null, args);
		}
		throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
	}

	private static Class<?> plugInClass(String name) throws ClassNotFoundException {
		// The empty prefix comes first, so a fully qualified name is taken as it stands; otherwise
		// the two app packages are tried in this order.
		for (String prefix : new String[] { "", "com.fenrotor.battlesquad.", "com.fenrotor.common." }) {
			try {
				return Class.forName(prefix + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new ClassNotFoundException(name);
	}
}
