/*
 * Robolectric tests of the tenders screen: its tabs, its lists, the search form and the details
 * screen reached from a list, a link, a notification and while offline. `start` stores setup, user
 * id and mode in shared storage, launches the app and clicks the footer's tenders tab. `open` then
 * builds whatever activity was asked for, passing through the dispatcher when the intent names
 * one, and waits for its lists. `search` fills the form and returns one string: the posted
 * category, the posted territory and the result texts. The tests can therefore assert what was
 * sent and what was shown in a single prefix check.
 */
package com.dalmeria.ekapija.bih.tenders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.notifications.NotificationActivity;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.SharedStorage;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TendersTest {

	/**
	 * The same Application backs SharedStorage and the started-activity queue, so values written
	 * here are the ones later activities read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The app's start with the given user and mode, then the footer's tenders tab. */
	private TendersActivity start(int user, int mode) throws Exception {
		// Runs before the preferences are written and before launch, so the lists that launch and
		// open trigger have something to load from.
		AppDriver.startServer();
		Preferences.setContext(app);
		// Setup state, user id and mode are all stored before launch because the launched
		// activities read them as they start.
		Preferences.setSetupCompleted();
		SharedStorage.put(app, Preferences.KEY_USER_ID, user);
		SharedStorage.put(app, Preferences.KEY_MODE, mode);
		// The tab click only queues an intent; the activity behind it is built by open from the
		// application's started-activity queue.
		AppDriver.launch().findViewById(R.id.tab_tenders).performClick();
		return (TendersActivity) open(shadowOf(app).getNextStartedActivity());
	}

	/** Starts the activity of the intent (through the app's dispatcher when it names one) and lets its lists load. */
	private static AppActivity open(Intent intent) throws Exception {
		// The class comes from the intent's component name and is built with the intent itself, so
		// extras such as an action or id reach it; setup runs create, start and resume.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// A dispatcher only forwards by starting another activity, so open recurses on the next
		// queued intent until it reaches a non-dispatcher screen.
		if (activity instanceof Dispatcher) {
			return open(shadowOf(activity.getApplication()).getNextStartedActivity());
		}
		// The 1500 ms gives the background list loads time to land before texts are read; the cast
		// assumes the final screen is an AppActivity.
		AppDriver.settle(1500);
		return (AppActivity) activity;
	}

	/**
	 * Gathers the texts under the view with the given id through AppDriver, so assertions can
	 * compare plain lists of strings.
	 */
	private static List<String> texts(Activity a, int id) {
		return AppDriver.texts(a.findViewById(id));
	}

	/** Searches with the form's category and territory; returns what was posted and what was found. */
	private String search(TendersActivity tenders, int category, int territory) throws Exception {
		((Spinner) tenders.findViewById(R.id.form_sgid_is)).setSelection(category);
		// Unlike category, which is a spinner position, territory is the id of a button in the
		// form that gets clicked.
		tenders.findViewById(territory).performClick();
		tenders.findViewById(R.id.btn_search).performClick();
		AppDriver.settle(1500);
		// Reads the parameters the search fragment in frame_search actually posted, not the form's
		// widgets. For example, category 9 with the all-territories button yields "9 1 [...]", and
		// category 0 with the bih button yields "0 3 [...]".
		Record posted = ((TendersSearchFragment) tenders.getSupportFragmentManager().findFragmentById(R.id.frame_search)).mSearchParams;
		return posted.get("sgid_is") + " " + posted.get("terId") + " " + texts(tenders, R.id.searchResults);
	}

	@Test
	public void indexAndSearch() throws Exception {
		// User 2 in mode 0 has tenders of their own, so three tabs and the "mine" panel appear.
		TendersActivity tenders = start(2, 0);
		assertEquals(List.of("My tenders", "All tenders", "Search"), texts(tenders, R.id.tabs));
		assertTrue(texts(tenders, R.id.frame_mine).containsAll(List.of("Repair of the town hall roof", "School network equipment")));
		List<String> all = texts(tenders, R.id.frame_list);
		assertTrue(all.containsAll(List.of("Supply of hospital beds", "03. 12. 2026. - 20. 01. 2027.")));
		// A tender of the user's own is listed under mine but left out of the list of all tenders.
		assertFalse(all.contains("School network equipment"));

		// Category 9 on all territories posts terId 1, and the results are headed by the refine
		// button.
		assertTrue(search(tenders, 9, R.id.form_btn_all).startsWith("9 1 [Refine search, Supply of hospital beds, 03. 12. 2026. - 20. 01. 2027., Office"));
		// A finished search hides the form and shows only the results.
		assertEquals(View.GONE, tenders.findViewById(R.id.searchForm).getVisibility());
		// The refine button brings the form back without leaving the activity.
		tenders.findViewById(R.id.btn_refineSearch).performClick();
		AppDriver.settle(200);
		assertEquals(View.VISIBLE, tenders.findViewById(R.id.searchForm).getVisibility());
		assertTrue(search(tenders, 0, R.id.form_btn_bih).startsWith("0 3 [Refine search, School network equipment, 05. 12. 2026. - 25. 01. 2027., Winter road"));
		// Back from the results returns to the form rather than closing the activity.
		tenders.onBackPressed();
		AppDriver.settle(200);
		assertEquals(View.VISIBLE, tenders.findViewById(R.id.searchForm).getVisibility());
		// The same category on the scg territory does not find a tender that the bih search found.
		assertFalse(search(tenders, 0, R.id.form_btn_scg).contains("School network equipment"));
		tenders.onBackPressed();
		AppDriver.settle(200);
		// 0 forces "no connection"; the finally block restores the real state with null even if an
		// assertion fails.
		Global.setDebugNetworkConnection(0);
		try {
			// Offline, the search click only toasts and leaves the form visible.
			tenders.findViewById(R.id.btn_search).performClick();
			assertEquals("No internet connection is available", ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, tenders.findViewById(R.id.searchForm).getVisibility());
		} finally {
			Global.setDebugNetworkConnection(null);
		}

		// Without tenders of one's own the list of all shows; guests have no "mine" panel
		SharedStorage.put(app, Preferences.KEY_USER_ID, 3);
		// User 3 has no tenders of their own; the reopened Index screen starts at the panel of all
		// tenders.
		tenders = (TendersActivity) open(tenders.actionIntent(TendersActivity.class, "Index"));
		// The panel scroll is applied through the main looper, so it is idled before the position
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 is the second panel, the list of all tenders.
		assertEquals(1, ((LockingHorizontalScrollView) tenders.findViewById(R.id.panelsController)).getPosition());
		// User id 0 is a guest, so the "My tenders" tab is left out.
		SharedStorage.put(app, Preferences.KEY_USER_ID, 0);
		assertEquals(List.of("All tenders", "Search"), texts(open(tenders.actionIntent(TendersActivity.class, "Index")), R.id.tabs));
	}

	@Test
	public void detailsFromListLinkNotificationAndStoredRow() throws Exception {
		// A guest in mode 1; the list panel inside frame_list holds the tenders.
		TendersActivity tenders = start(0, 1);
		ListView list = (ListView) tenders.findViewById(R.id.frame_list).findViewById(R.id.list);
		// The adapter builds row 0 directly; clicking its item queues the details activity.
		list.getAdapter().getView(0, null, list).findViewById(R.id.item).performClick();
		Activity details = open(shadowOf(app).getNextStartedActivity());
		// The postloader shows the title, the period and one line that joins date, time and place
		// with " | ".
		assertEquals(List.of("Repair of the town hall roof", "01. 12. 2026. - 10. 01. 2027.", "01. 12. 2026. | 08:00 | Town of Riverton"), texts(details, R.id.postloader));
		// The tender body goes into the WebView as HTML with a base URL and keeps its image tags.
		assertTrue(shadowOf((WebView) details.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data.contains("<img"));

		// A link to a tender with a large image shows it above the text
		details = open(tenders.actionIntent(TendersActivity.class, "Details", 3));
		// Tender 3 has a large image, so the view tagged "+image" is shown.
		assertEquals(View.VISIBLE, details.findViewById(R.id.postloader).findViewWithTag("+image").getVisibility());

		// A notification opens the news with the tender's details on top
		assertTrue(open(tenders.actionIntent(NotificationActivity.class, "Index", new Record("type_s", 2, "id", 4))).isFinishing());
		// The notification activity finishes itself after queuing details first and then the
		// articles screen, in that order.
		details = open(shadowOf(app).getNextStartedActivity());
		assertEquals("Winter road maintenance", texts(details, R.id.postloader).get(0));
		assertEquals(".articles.ArticlesActivity", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());

		// With the network forced off, details for tender 2 still show its title, so it is not
		// fetched again here.
		Global.setDebugNetworkConnection(0);
		try {
			assertEquals("Supply of hospital beds", texts(open(tenders.actionIntent(TendersActivity.class, "Details", 2)), R.id.postloader).get(0));
		} finally {
			Global.setDebugNetworkConnection(null);
		}
	}
}
