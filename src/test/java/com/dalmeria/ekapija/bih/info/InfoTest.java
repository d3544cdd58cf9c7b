/*
 * Drives the info screen under Robolectric, reaching it either through the app's start and the
 * header menu (openInfo) or directly from an "Index" action intent (settingsScreen), then clicking
 * views and checking Preferences, drawables, toasts, dialogs and started intents. A lost network
 * is simulated with Global.setDebugNetworkConnection(0), and the @After method clears it so no
 * test inherits it. The static helpers toast, answer, image and text wait for and read what the
 * screen shows, and are reachable from other tests in the package.
 */
package com.dalmeria.ekapija.bih.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.ekapija.bih.sync.SyncService;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.SharedStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	@After
	public void network() {
		// Runs after every test, failed ones included, so a simulated offline state never carries
		// into the next test; null switches the simulation off as the tests themselves do after
		// each offline check.
		Global.setDebugNetworkConnection(null);
	}

	/** From the app's start, the header's menu button opens the info screen. */
	public static ActivityController<InfoActivity> openInfo() throws Exception {
		AppDriver.startServer();
		Application app = RuntimeEnvironment.getApplication();
		Preferences.setContext(app);
		// Without completed setup the launch would open SetupActivity instead of the news screen
		// with its menu button, as SetupTest shows.
		Preferences.setSetupCompleted();
		// Robolectric only records the intent the click starts, so the next line builds
		// InfoActivity from it and runs it through setup().
		AppDriver.launch().findViewById(R.id.btn_menu).performClick();
		return Robolectric.buildActivity(InfoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** Clicks the view and waits up to five seconds for a toast; returns its text (null if none) and forgets it. */
	public static String toast(android.app.Activity activity, int id) throws InterruptedException {
		// Resetting first makes the loop wait for a toast caused by this click, not one left over
		// from an earlier step.
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		// At most 100 rounds of settle(50), about five seconds, ending as soon as one toast is
		// shown, since replies from background work can raise it after the click returns.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) AppDriver.settle(50);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Answers the latest dialog with the button. */
	public static void answer(int button) {
		// The button is a DialogInterface.BUTTON_* constant; with no dialog shown, the null from
		// getLatestAlertDialog makes this throw a NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the work the button's listener posts before the caller
		// checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int image(InfoActivity info, int id) {
		// Gives the resource id the drawable was built from, so tests compare it with R.drawable
		// values such as ic_radio_active.
		return shadowOf(((ImageView) info.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String text(InfoActivity info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	@Test
	public void settings() throws Exception {
		ActivityController<InfoActivity> controller = openInfo();
		InfoActivity info = controller.get();
		assertEquals(View.GONE, info.findViewById(R.id.registered).getVisibility());
		assertTrue(info.findViewById(R.id.btn_login).isShown() && info.findViewById(R.id.desc_followEvents).isShown());
		// With no user the login prompt shows, and online mode, value 0, is the selected radio.
		assertEquals(R.drawable.ic_radio_active, image(info, R.id.rdb_mode_online));

		Global.setDebugNetworkConnection(0);
		assertEquals(info.getString(R.string.no_offline), toast(info, R.id.mode_offline));
		assertEquals(info.getString(R.string.notification_settings_requires_network_connection), toast(info, R.id.notifications_events));
		Global.setDebugNetworkConnection(null);
		// Both refused clicks left mode and the notification mask at zero.
		assertEquals(0, Preferences.getMode() + Preferences.getNotifications());

		info.findViewById(R.id.territory_bih).performClick();
		// The Bosnia territory button stores territory 5.
		assertEquals(5, Preferences.getTerritory());
		assertEquals(R.drawable.ic_radio_active, image(info, R.id.rdb_territory_bih));
		info.findViewById(R.id.mode_offline).performClick();
		assertEquals(1, Preferences.getMode());
		assertEquals(R.drawable.ic_radio_active, image(info, R.id.rdb_mode_offline));
		info.findViewById(R.id.notifications_events).performClick();
		// Without a user the events switch sets bit 4 locally; notificationMask shows nothing is
		// sent then.
		assertEquals(4, Preferences.getNotifications());
		assertEquals(R.drawable.ic_check_active, image(info, R.id.box_notifications_events));

		// The reset closes the screens above the news when they come back.
		controller.pause().resume();
		assertTrue(info.isFinishing());
	}

	@Test
	public void logout() throws Exception {
		// The user is stored before the screen opens so it shows the signed-in block.
		Preferences.setContext(RuntimeEnvironment.getApplication());
		Preferences.setUser(1, "anna");
		InfoActivity info = openInfo().get();
		assertEquals(View.GONE, info.findViewById(R.id.unregistered).getVisibility());
		assertEquals(info.getString(R.string.you_are_signed_in_as_) + " anna", text(info, R.id.txt_userDetails));

		info.findViewById(R.id.btn_logout).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// The negative answer keeps the user.
		assertEquals(1, Preferences.getUserId());
		info.findViewById(R.id.btn_logout).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The positive answer clears the id to 0 and the name to an empty string, then the screen
		// finishes and starts InfoActivity again.
		assertEquals(0, Preferences.getUserId());
		assertEquals("", Preferences.getUserName());
		assertTrue(info.isFinishing());
		assertEquals(InfoActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedback() throws Exception {
		InfoActivity info = openInfo().get();
		int[] fields = { R.id.edit_name_and_last_name, R.id.edit_email, R.id.edit_message };
		// Each form fills a little more than the one before, so each submit fails on the next
		// check in order: missing name, missing email, malformed "ana@", missing message; the last
		// form passes.
		String[][] forms = { { "", "", "" }, { "Ana", "", "" }, { "Ana", "ana@", "" }, { "Ana", "ana@example.com", "" }, { "Ana", "ana@example.com", "Fine app" } };
		String[] toasts = { info.getString(R.string.no_name), info.getString(R.string.no_email), info.getString(R.string.email_incorect),
				info.getString(R.string.no_message), "Thank you for your feedback." };
		for (int i = 0; i < forms.length; i++) {
			for (int f = 0; f < 3; f++) ((TextView) info.findViewById(fields[f])).setText(forms[i][f]);
			assertEquals(toasts[i], toast(info, R.id.btn_submit));
		}
		// A successful submit clears only the message; name and email stay, as the lines below
		// rely on.
		assertEquals("", text(info, R.id.edit_message));

		((TextView) info.findViewById(R.id.edit_message)).setText("Again");
		Global.setDebugNetworkConnection(0);
		// Offline the submit is refused and the typed message is kept.
		assertEquals(info.getString(R.string.network_connection_is_not_available), toast(info, R.id.btn_submit));
		assertEquals("Again", text(info, R.id.edit_message));

		// A new screen from the same intent comes up with the last submitted name and email, so
		// they outlive this activity.
		InfoActivity next = Robolectric.buildActivity(InfoActivity.class, info.getIntent()).setup().get();
		assertEquals("Ana", text(next, R.id.edit_name_and_last_name));
		assertEquals("ana@example.com", text(next, R.id.edit_email));
	}

	@Test
	public void about() throws Exception {
		InfoActivity info = openInfo().get();
		assertEquals(info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName, text(info, R.id.txt_appVersion));
		assertEquals("07. Nov 2013.", text(info, R.id.txt_lastUpdate));
		int[] links = { R.id.txt_ekapija, R.id.new_version, R.id.txt_dalmeria };
		// Each link starts an ACTION_VIEW intent: the web page, then two market: URIs for the
		// app's own store page and a store search.
		String[] urls = { "http://www.news-portal.example", "market://details?id=" + info.getPackageName(), "market://search?q=devstudio" };
		for (int i = 0; i < links.length; i++) {
			info.findViewById(links[i]).performClick();
			Intent intent = shadowOf(info).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(urls[i], intent.getDataString());
		}

		Global.setDebugNetworkConnection(0);
		// Offline the web link gives the general network message, the store links a store-specific
		// one, and no activity starts.
		assertEquals(info.getString(R.string.network_connection_is_not_available), toast(info, R.id.txt_ekapija));
		assertEquals(info.getString(R.string.google_play_requires_internet_connection), toast(info, R.id.txt_dalmeria));
		assertEquals(info.getString(R.string.google_play_requires_internet_connection), toast(info, R.id.new_version));
		assertNull(shadowOf(info).getNextStartedActivity());

		// On this screen the menu button closes it.
		info.findViewById(R.id.btn_menu).performClick();
		assertTrue(info.isFinishing());
	}

	/** The settings screen on its own, for the rules below. */
	static InfoActivity settingsScreen() {
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(InfoActivity.class, DalmeriaActivity.actionIntent(app, InfoActivity.class, "Index")).setup().get();
	}

	@Test
	public void notificationMask() throws Exception {
		AppDriver.startServer();
		settingsScreen();
		// With no user the bit is kept locally and the call returns false.
		assertFalse("no user: stored, not sent", Preferences.setNotification(4, null));
		Preferences.setNotification(4, true);
		Preferences.setNotification(2, null);
		// A null value flips the bit: from 4, flipping 2 gives 4|2 = 6, and flipping 4 again at
		// the next call leaves 2.
		assertEquals(6, Preferences.getNotifications());
		Preferences.setNotification(4, null);
		assertEquals(2, Preferences.getNotifications());

		Preferences.setUser(1, "anna");
		// With a user the change is sent and the call returns true.
		assertTrue(Preferences.setNotification(4, true));
		AppDriver.settle(1000);
		assertEquals("the server's status 1 keeps it", 6, Preferences.getNotifications());
		Global.setDebugNetworkConnection(0);
		Preferences.setNotification(2, false);
		Preferences.setNotification(2, true);
		for (int i = 0; i < 50 && Preferences.getNotifications() != 4; i++) AppDriver.settle(50);
		// Offline, 2 is switched off and back on; the off leaves 4, the new on is undone when its
		// request fails, and the loop gives this up to 2.5 seconds (50 × 50 ms).
		assertEquals("a failed request undoes the new subscription", 4, Preferences.getNotifications());
	}

	@Test
	public void locale() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The cached language is a static field, reset to -1 before each case and in the finally
		// block so no case or later test sees a value cached earlier.
		Field language = Preferences.class.getDeclaredField("mLanguage");
		language.setAccessible(true);
		// Each row is package name, stored territory, expected locale: for a .bih package the
		// locale follows the territory (5 gives bh, 1 and 3 give sr), while the other packages
		// keep their own language whatever the territory.
		String[][] cases = { { "x.bih", "1", "sr" }, { "x.bih", "5", "bh" }, { "x.bih", "3", "sr" }, { "x.en", "5", "en" }, { "x.de", "5", "de" } };
		try {
			for (String[] c : cases) {
				language.set(null, -1);
				// The wrapper changes only getPackageName, so each case differs just in the
				// package and the stored territory.
				ContextWrapper context = new ContextWrapper(app) {
					@Override
					public String getPackageName() {
						return c[0];
					}
				};
				Preferences.setContext(context);
				SharedStorage.put(context, Preferences.KEY_TERRITORY, Integer.parseInt(c[1]));
				Preferences.setActiveLanguage();
				assertEquals(c[2], Preferences.getLocale());
			}
			// After the de case 5 is still stored, yet getTerritory reads 1.
			assertEquals("other languages have no territory", 1, Preferences.getTerritory());
		} finally {
			language.set(null, -1);
			Preferences.setContext(app);
		}
	}

	@Test
	public void territoryAndMode() throws Exception {
		AppDriver.startServer();
		InfoActivity info = settingsScreen();
		Application app = RuntimeEnvironment.getApplication();
		Global.setDebugNetworkConnection(0);
		Preferences.setMode(1);
		assertEquals(info.getString(R.string.no_offline), ShadowToast.getTextOfLatestToast());
		// Offline mode without a network is refused at once with a toast, no dialog, and mode
		// stays 0.
		assertEquals(0, Preferences.getMode());

		Global.setDebugNetworkConnection(null);
		Preferences.setMode(1);
		assertEquals(1, Preferences.getMode());
		// With a network each change of mode or territory starts SyncService.
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Preferences.setTerritory(5);
		assertEquals(5, Preferences.getTerritory());
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Offline without a network the local copy is deleted only when the user agrees.
		Global.setDebugNetworkConnection(0);
		Preferences.setTerritory(1);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, Preferences.getTerritory());
		Preferences.setTerritory(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Preferences.getTerritory());
		// The screen's radio follows the change made through Preferences.
		assertEquals(R.drawable.ic_radio_active, image(info, R.id.rdb_territory_srb));
		Preferences.setMode(0);
		// Going back to online mode offline also asks, and the positive answer applies it.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Preferences.getMode());
		assertEquals(R.drawable.ic_radio_active, image(info, R.id.rdb_mode_online));
	}
}
