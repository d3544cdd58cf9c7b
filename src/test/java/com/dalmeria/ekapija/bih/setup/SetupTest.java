/*
 * Walks the first run: a launch without completed setup opens SetupActivity with the "Start"
 * action, a missing network shows a retry screen, the territory step leads to the preferences
 * step, and submitting starts the news list. It also checks the splash that syncs when setup is
 * done in offline mode, and how the back button moves between steps and leaves.
 */
package com.dalmeria.ekapija.bih.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.articles.Article;
import com.dalmeria.ekapija.bih.articles.ArticlesActivity;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.SharedStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startLeadsToSetupThenSplashSyncsAndOpensNews() throws Exception {
		AppDriver.startServer();
		Activity setup = AppDriver.launch();
		assertEquals(SetupActivity.class, setup.getClass());
		assertEquals("Start", setup.getIntent().getStringExtra("_action"));
		assertTrue(setup.findViewById(R.id.step_territory).isShown());

		// Setup done in offline mode: the splash syncs from the server before the news
		Preferences.setSetupCompleted();
		// Mode 1 is written straight to storage rather than through Preferences.setMode.
		SharedStorage.put(app, Preferences.KEY_MODE, 1);
		// A launcher intent on Dispatcher with setup completed and offline mode starts the
		// "Splash" action.
		Robolectric.buildActivity(Dispatcher.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals("Splash", splash.getStringExtra("_action"));
		Robolectric.buildActivity(SetupActivity.class, splash).setup();
		Intent news = null;
		// Polls up to 300 × 100 ms, thirty seconds, for the splash to finish its sync and start
		// the next activity.
		for (int i = 0; i < 300 && news == null; i++) {
			AppDriver.settle(100);
			news = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(ArticlesActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("News", news.getStringExtra("_action"));
		// The splash's sync filled the articles table with 21 rows.
		assertEquals("21", new Article(app).querySingle("SELECT COUNT(*) AS n FROM articles").get("n"));
	}

	@Test
	public void firstRunNeedsNetworkThenTerritoryAndSettingsLeadToNews() throws Exception {
		AppDriver.startServer();
		Global.setDebugNetworkConnection(0);
		Activity required = AppDriver.launch();
		assertEquals(app.getString(R.string.in_order_to_complete_the_application_setup_please_acquire_an_internet_connection),
				((TextView) required.findViewById(R.id.txt_message)).getText().toString());
		required.findViewById(R.id.btn_try_Again).performClick();
		assertEquals(app.getString(R.string.network_connection_is_not_available), ShadowToast.getTextOfLatestToast());
		// Retry without a network only toasts and keeps the screen; exit finishes it.
		assertFalse(required.isFinishing());
		required.findViewById(R.id.btn_exit).performClick();
		assertTrue(required.isFinishing());
		Global.setDebugNetworkConnection(null);
		required.findViewById(R.id.btn_try_Again).performClick();
		// Once the network is back, retry starts setup with the "Start" action.
		Activity setup = AppDriver.follow(shadowOf(app).getNextStartedActivity());
		assertEquals("Start", setup.getIntent().getStringExtra("_action"));

		setup.findViewById(R.id.btn_territory_bih).performClick();
		assertTrue(setup.findViewById(R.id.step_preferences).isShown());
		// The Bosnia territory button stores 5 and shows the preferences step.
		assertEquals(5, Preferences.getTerritory());
		setup.findViewById(R.id.notifications_events).performClick();
		assertTrue(marked(setup, R.id.box_notifications_events, R.drawable.ic_check_active));
		assertTrue(marked(setup, R.id.box_notifications_tenders, R.drawable.ic_check_inactive));

		// Offline needs a completed sync before the finish; without one it falls back to online
		setup.findViewById(R.id.mode_offline).performClick();
		assertTrue(marked(setup, R.id.rdb_mode_offline, R.drawable.ic_radio_active));
		// Choosing offline starts the sync service, which has not run yet, so the submit below is
		// refused.
		assertNotNull(shadowOf(app).getNextStartedService());
		setup.findViewById(R.id.btn_submit_settings).performClick();
		assertEquals(app.getString(R.string.no_complete_sync), ShadowToast.getTextOfLatestToast());
		assertTrue(marked(setup, R.id.rdb_mode_online, R.drawable.ic_radio_active));
		assertFalse(Preferences.isSetupCompleted());

		setup.findViewById(R.id.mode_offline).performClick();
		// After AppDriver.runServices the sync is done and the same submit is accepted.
		AppDriver.runServices();
		setup.findViewById(R.id.btn_submit_settings).performClick();
		assertTrue(Preferences.isSetupCompleted());
		assertEquals(1, Preferences.getMode());
		assertEquals("News", shadowOf(app).getNextStartedActivity().getStringExtra("_action"));
		assertTrue(setup.isFinishing());
	}

	@Test
	public void backReturnsToPreviousStepAndLeavesOnSecondPressWithinTwoSeconds() throws Exception {
		AppDriver.startServer();
		Activity setup = AppDriver.launch();
		setup.findViewById(R.id.btn_territory_srb).performClick();
		setup.onBackPressed();
		assertTrue(setup.findViewById(R.id.step_territory).isShown());
		// Back on the preferences step returns to the territory step.
		assertFalse(setup.findViewById(R.id.step_preferences).isShown());

		setup.onBackPressed();
		// On the first step the first press only toasts.
		assertEquals(app.getString(R.string.press_back_button_again_to_exit_ekapija), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		setup.onBackPressed();
		// A press two seconds later counts as a first press again.
		assertFalse(setup.isFinishing());
		setup.onBackPressed();
		// A press within the window finishes setup.
		assertTrue(setup.isFinishing());
	}

	private static boolean marked(Activity activity, int id, int drawable) {
		// Compares the resource id the ImageView's drawable was built from.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == drawable;
	}
}
