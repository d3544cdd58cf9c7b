/*
 * Robolectric tests of the development screen's buttons: the network override, clearing and
 * sending the log, sharing device info and asking to uninstall. `development` launches the app
 * with setup done at log level 5 and taps the header logo to reach the screen. `click` finds a
 * button by its exact text anywhere in the window and clicks it. `press` confirms an alert dialog
 * and waits 100 ms. The log level and network override are reset after each test because they are
 * global.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The development screen, opened from the header logo at debug level 5. */
@RunWith(RobolectricTestRunner.class)
public class DevelopmentActivityTest {

	/**
	 * Depth-first search through the view tree; returns the first TextView, Button included, whose
	 * text equals the given text, or null.
	 */
	static View button(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		// Null means no match, and click then fails with a NullPointerException.
		return null;
	}

	/** Starts the app with its setup done at debug level 5 and taps the header logo. */
	public static Activity development() throws Exception {
		AppDriver.startServer();
		// Level 5 is the level at which the logo opens this screen.
		Global.setLogLevel(5);
		// Setup and mode are written under their raw keys, not through Preferences.
		SharedStorage.put(RuntimeEnvironment.getApplication(), "sp_setup", true);
		SharedStorage.put(RuntimeEnvironment.getApplication(), "sp_mode", 1);
		Activity news = AppDriver.launch();
		news.findViewById(R.id.logo).performClick();
		// AppDriver.follow builds the activity from the intent the logo click queued.
		Activity development = AppDriver.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(development instanceof DevelopmentActivity);
		return development;
	}

	public static void click(Activity activity, String text) {
		button(activity.getWindow().getDecorView(), text).performClick();
	}

	@After
	public void reset() {
		Global.setLogLevel(null);
		Global.setDebugNetworkConnection(null);
	}

	@Test
	public void networkOverrideIsWhatTheAppSees() throws Exception {
		Activity development = development();
		// "None" makes the app see no connection and closes the screen; later clicks still reach
		// the same views.
		click(development, "None");
		assertFalse(Global.hasNetworkConnection());
		assertTrue(development.isFinishing());
		click(development, "Mobile");
		// The forced type is what getNetworkConnection reports to the rest of the app.
		assertEquals(Global.NETWORK_MOBILE, (int) Global.getNetworkConnection());
		click(development, "WiFi");
		assertEquals(Global.NETWORK_WIFI, (int) Global.getNetworkConnection());
		click(development, "Auto");
		// "Auto" drops the override, so the real connection under Robolectric shows again.
		assertTrue(Global.hasNetworkConnection());
	}

	@Test
	public void logIsClearedAndSentToTheCollector() throws Exception {
		Activity development = development();
		click(development, "Clear log");
		// Clearing the log toasts and closes the screen, so a fresh one is opened for the next
		// step.
		assertEquals("Log cleared successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(development.isFinishing());

		development = development();
		// Writes one entry so the log has something to send.
		Log.i("DevelopmentActivityTest", "worth sending");
		click(development, "Send log to Vendor");
		// Sending asks first; only the positive button starts it, and the settle lets it finish.
		press((AlertDialog) ShadowDialog.getLatestDialog());
		AppDriver.settle(1500);
		assertEquals("Logs have been successfully sent to Vendor", ShadowToast.getTextOfLatestToast());
		assertTrue(development.isFinishing());

		// Offline, the confirmed send is refused with an error toast.
		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		click(development, "Send log to Vendor");
		press((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("Error: Sending logs reqires active network connection", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clicks the dialog's positive button, then waits 100 ms for work it starts.
	 */
	static void press(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
	}

	@Test
	public void deviceInfoIsSharedAndUninstallAsked() throws Exception {
		Activity development = development();
		// the system signs an installed app; the host does not
		shadowOf(development.getPackageManager()).getInternalMutablePackageInfo(development.getPackageName()).signatures =
				new Signature[] { new Signature("30820100") };
		// Device info queues a chooser that wraps a send intent, whose text begins with the device
		// key taken from ANDROID_ID.
		click(development, "Device info");
		Intent chooser = shadowOf(development).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("DeviceKey:\n" + Settings.Secure.getString(development.getContentResolver(), Settings.Secure.ANDROID_ID)));
		// The key hash line is followed by a value, which the package signature set above
		// supplies.
		assertTrue(text, text.contains("KeyHash:\n") && !text.contains("KeyHash:\n\n"));

		// Uninstall queues ACTION_DELETE with a package: URI for the app's own package.
		click(development, "Uninstall applicaiton");
		Intent uninstall = shadowOf(development).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.dalmeria.ekapija.bih", uninstall.getDataString());
	}
}
