package com.dalmeria.ekapija.bih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Plays the system's part for tests and the launcher: starts activities the app asks for and lets background work land. */
public class AppDriver {

	/** Starts the stand-in server (once per JVM). */
	public static void startServer() throws Exception {
		feed.FeedServer.start();
	}

	/** Lets AsyncTasks and posted work finish for about the given time. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// idle runs the main-looper work that is due; the sleep gives AsyncTask threads time
			// to post their results.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		// A last idle picks up what landed during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity of the intent and every one it starts in turn (waiting a few seconds for each), as the system would; returns the last one. */
	public static Activity follow(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = null;
		while (intent != null) {
			// Only explicit intents can be followed: getComponent() must not be null.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			intent = null;
			// Waits up to 4 s for the new activity to start another; none within that time ends
			// the chain.
			for (long end = System.currentTimeMillis() + 4000; intent == null && System.currentTimeMillis() < end; ) {
				settle(100);
				intent = shadowOf(app).getNextStartedActivity();
			}
		}
		return activity;
	}

	/** Runs the services the app started, as the system would, each until it stops itself (at most 30 s). */
	public static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// One create and one start command, as for a single startService call.
			Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			// A service that never stops itself is left after 30 s and the next one runs.
			for (long end = System.currentTimeMillis() + 30000; !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
				settle(100);
			}
		}
	}

	/** Starts the manifest's launcher activity and follows it. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without a launcher activity the intent is null; follow then starts nothing and returns
		// null.
		return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The texts of the shown TextViews under the view. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// isShown also checks the ancestors, so a hidden view is skipped with all its children;
		// empty texts are left out, parents before children.
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v.isShown() && v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
