/*
 * Robolectric tests of the events screens: the index tabs, the search form, details opened from
 * the list, a link or a notification, and the rules of the Event model. start() stores a user id
 * and mode in SharedStorage, launches the app and taps the footer's events tab. open() builds the
 * activity named by an intent, follows any Dispatcher to the activity it starts, and waits for the
 * lists to load. Offline cases set a debug connection of 0 and restore null in a finally block.
 * Many assertions compare text collected in view order, so they depend on the layout's order.
 */
package com.dalmeria.ekapija.bih.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.notifications.NotificationActivity;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.SharedStorage;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The app's start with the given user and mode, then the footer's events tab. */
	private AppActivity start(int user, int mode) throws Exception {
		AppDriver.startServer();
		Preferences.setContext(app);
		Preferences.setSetupCompleted();
		// User id 0 stands for a guest, as the index test shows; the tab reads these values when
		// the activity is created.
		SharedStorage.put(app, Preferences.KEY_USER_ID, user);
		SharedStorage.put(app, Preferences.KEY_MODE, mode);
		AppDriver.launch().findViewById(R.id.tab_events).performClick();
		return open(shadowOf(app).getNextStartedActivity());
	}

	/** Starts the activity of the intent (through the app's dispatcher when it names one) and lets its lists load. */
	private static AppActivity open(Intent intent) throws Exception {
		// setup() runs the activity through create, start and resume, so its fragments exist
		// before any lookup.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// A Dispatcher only starts another activity, so the method recurses on the next started
		// intent until it reaches a screen; each level uses up one queued intent.
		if (activity instanceof Dispatcher) {
			return open(shadowOf(activity.getApplication()).getNextStartedActivity());
		}
		AppDriver.settle(1500);
		// The final activity must be an AppActivity, or the cast fails.
		return (AppActivity) activity;
	}

	private static AppActivity open(AppActivity from, Class<?> cls, String action, Object... args) throws Exception {
		return open(from.actionIntent(cls, action, args));
	}

	private static List<String> texts(Activity a, int id) {
		return AppDriver.texts(a.findViewById(id));
	}

	@Test
	public void indexShowsMineAllAndSearchInStepWithTabs() throws Exception {
		AppActivity events = start(1, 0);
		ViewGroup tabs = (ViewGroup) events.findViewById(R.id.tabs);
		LockingHorizontalScrollView pager = (LockingHorizontalScrollView) events.findViewById(R.id.panelsController);
		assertEquals("My events", ((TextView) tabs.getChildAt(0)).getText().toString());
		// User 1 has events of their own, so the pager starts on the mine panel.
		assertEquals(0, pager.getPosition());
		// The user's own events, then all events of the user's territory (Serbia) with the adverts
		assertTrue(texts(events, R.id.frame_mine).containsAll(List.of("Autumn farm fair", "Building trade fair")));
		List<String> all = texts(events, R.id.frame_list);
		assertTrue(all.containsAll(List.of("Energy efficiency conference", "03. 02. 2027.", "Office space to let in the city centre")));
		// The all-events list holds only the user's territory, so an event from another territory
		// is absent.
		assertFalse(all.contains("Building trade fair"));
		int active = events.getResources().getColor(R.color.txt_primary);
		// Tab children 0, 2 and 4 match pager positions 0, 1 and 2.
		tabs.getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Idling the looper runs the scroll animation, and calling computeScroll by hand finishes
		// the scroller so getPosition reports the new panel.
		pager.computeScroll();
		assertEquals(2, pager.getPosition());
		assertEquals(active, ((TextView) tabs.getChildAt(4)).getCurrentTextColor());
		assertFalse(active == ((TextView) tabs.getChildAt(0)).getCurrentTextColor());

		// A user without events moves on to all events
		SharedStorage.put(app, Preferences.KEY_USER_ID, 3);
		// The activity is reopened so it reads the changed user id.
		events = open(events, EventsActivity.class, "Index");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, ((LockingHorizontalScrollView) events.findViewById(R.id.panelsController)).getPosition());
		assertEquals(active, ((TextView) ((ViewGroup) events.findViewById(R.id.tabs)).getChildAt(2)).getCurrentTextColor());

		// Guests and offline users have no "mine" panel
		SharedStorage.put(app, Preferences.KEY_USER_ID, 0);
		assertEquals(List.of("All events", "Search"), texts(open(events, EventsActivity.class, "Index"), R.id.tabs));
		// The user is restored, so only the missing connection can account for the missing mine
		// tab.
		SharedStorage.put(app, Preferences.KEY_USER_ID, 1);
		Global.setDebugNetworkConnection(0);
		try {
			assertEquals(List.of("All events", "Search"), texts(open(events, EventsActivity.class, "Index"), R.id.tabs));
		} finally {
			Global.setDebugNetworkConnection(null);
		}
	}

	/** Searches with the form's values; returns what was posted and what was found. */
	private String search(EventsActivity events, int category, String territory) throws Exception {
		((Spinner) events.findViewById(R.id.form_sgid_is)).setSelection(category);
		// The toggle id is built from "form_btn_" plus the territory, so only names with such an
		// id work, such as all, scg and bih.
		events.findViewById(events.getResources().getIdentifier("form_btn_" + territory, "id", app.getPackageName())).performClick();
		events.findViewById(R.id.btn_search).performClick();
		AppDriver.settle(1500);
		// mSearchParams holds the record the fragment posted, read back to check the form's
		// values.
		Record posted = ((EventsSearchFragment) events.getSupportFragmentManager().findFragmentById(R.id.frame_search)).mSearchParams;
		// Returns the posted category, type, territory id and term, then the texts of the results;
		// for example "0 1 1 fair [Refine search, ...", where all posts territory 1.
		return posted.get("sgid_is") + " " + posted.get("es") + " " + posted.get("terId") + " " + posted.get("term") + " " + texts(events, R.id.searchResults);
	}

	@Test
	public void searchReplacesTheFormWithResults() throws Exception {
		SharedStorage.put(app, Preferences.KEY_TERRITORY, AppActivity.TERRITORY_BIH);
		// Guest user with mode 0; the stored territory decides the list and the checked toggle.
		EventsActivity events = (EventsActivity) start(0, 0);
		// The user's territory (Bosnia) gives the list and preselects its toggle
		assertTrue(texts(events, R.id.frame_list).containsAll(List.of("Building trade fair", "Banking and investment forum")));
		assertFalse(texts(events, R.id.frame_list).contains("Autumn farm fair"));
		assertTrue(((ToggleButton) events.findViewById(R.id.form_btn_bih)).isChecked());

		((Spinner) events.findViewById(R.id.form_es)).setSelection(1);
		((TextView) events.findViewById(R.id.form_term)).setText("fair");
		assertTrue(search(events, 0, "all").startsWith("0 1 1 fair [Refine search, Autumn farm fair, 15. 01. 2027. - 18. 01. 2027., Building trade fair"));
		assertEquals(View.GONE, events.findViewById(R.id.searchForm).getVisibility());

		events.findViewById(R.id.btn_refineSearch).performClick();
		AppDriver.settle(200);
		assertEquals(View.VISIBLE, events.findViewById(R.id.searchForm).getVisibility());
		assertEquals(View.GONE, events.findViewById(R.id.searchResults).getVisibility());
		// Choosing scg posts territory 2, and the category index posts as given.
		assertTrue(search(events, 1, "scg").startsWith("1 1 2 fair [Refine search, Autumn farm fair, 15. 01. 2027. - 18. 01. 2027., Office"));
		events.onBackPressed();
		AppDriver.settle(200);
		// Back from the results returns to the form and leaves the activity running.
		assertFalse(events.isFinishing());
		assertEquals(View.VISIBLE, events.findViewById(R.id.searchForm).getVisibility());
		// Choosing bih posts territory 3.
		assertTrue(search(events, 4, "bih").startsWith("4 1 3 fair [Refine search, Building trade fair, 01. 03. 2027. - 04. 03. 2027., Office"));
		events.onBackPressed();
		AppDriver.settle(200);

		Global.setDebugNetworkConnection(0);
		try {
			events.findViewById(R.id.btn_search).performClick();
			// Without a connection, the search shows a toast and the results stay hidden.
			assertEquals("No internet connection is available", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, events.findViewById(R.id.searchResults).getVisibility());
		} finally {
			Global.setDebugNetworkConnection(null);
		}
	}

	@Test
	public void detailsFromListLinkNotificationAndStoredRow() throws Exception {
		// Guest user with mode 1.
		AppActivity events = start(0, 1);
		ListView list = (ListView) events.findViewById(R.id.frame_list).findViewById(R.id.list);
		// The first row is built through the adapter and clicked, instead of reading a child the
		// ListView has laid out.
		list.getAdapter().getView(0, null, list).findViewById(R.id.item).performClick();
		Activity details = open(shadowOf(app).getNextStartedActivity());
		View page = details.findViewById(R.id.postloader);
		assertEquals(List.of("Autumn farm fair", "Fair", "15. 01. 2027. - 18. 01. 2027.", "10. 11. 2026. | 10:00 | Fair office"), AppDriver.texts(page));
		TextView type = (TextView) details.findViewById(R.id.txt_type);
		// Index 0 of the compound drawables, the left one, carries the type icon.
		assertTrue(type.getCompoundDrawables()[0] != null);
		assertTrue(((ImageView) page.findViewWithTag("+image")).getDrawable() != null);

		// A link to a plain-image event puts its image into the text
		details = open(events, EventsActivity.class, "Details", 2);
		// Event 2 hides the separate image view and embeds the image as an img tag in the text.
		assertEquals(View.GONE, details.findViewById(R.id.postloader).findViewWithTag("+image").getVisibility());
		String text = shadowOf((WebView) details.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data;
		assertTrue(text.contains("<img") && text.contains("Talks on saving power"));

		// A notification opens the news with the event's details on top
		assertTrue(open(events, NotificationActivity.class, "Index", new Record("type_s", 4, "id", 6)).isFinishing());
		details = open(shadowOf(app).getNextStartedActivity());
		// The intent after the details opens the articles screen.
		assertEquals(".articles.ArticlesActivity", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
		assertTrue(AppDriver.texts(details.findViewById(R.id.postloader)).containsAll(List.of("Workshop: first aid at work", "Workshop")));

		Global.setDebugNetworkConnection(0);
		try {
			// With no connection, event 5 still opens with its title as the first text.
			assertEquals("Banking and investment forum", texts(open(events, EventsActivity.class, "Details", 5), R.id.postloader).get(0));
		} finally {
			Global.setDebugNetworkConnection(null);
		}
	}

	@Test
	public void prepareAndOnlineListRules() throws Exception {
		AppDriver.startServer();
		Preferences.setContext(app);
		SharedStorage.put(app, Preferences.KEY_USER_ID, 1);
		SharedStorage.put(app, Preferences.KEY_MODE, 1);
		// Built without an intent, only to serve as the context for the Event model.
		AppActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
		Event model = new Event(activity);
		// Start and end on the same day give a single date; es 2 gives the Conference type.
		Record oneDay = model.prepare(new Record("starts", "2027-02-03 10:00:00", "ends", "2027-02-03 17:00:00", "es", 2), true);
		assertEquals("03. 02. 2027. Conference", oneDay.get("time") + " " + oneDay.get("type"));
		// Start and end on different days give the range as "start - end".
		Record range = model.prepare(new Record("starts", "2027-02-10 09:00:00", "ends", "2027-02-11 15:00:00", "es", 3), true);
		assertEquals("10. 02. 2027. - 11. 02. 2027. Workshop", range.get("time") + " " + range.get("type"));
		assertEquals("Fair", model.prepare(new Record("es", 1), true).get("type"));
		// An es value with no type gives an empty label and icon 0.
		assertEquals("", model.prepare(new Record("es", 7), true).get("type"));
		assertEquals(0, Event.getTypeIcon(7));

		// Without a term: the user's own events, no adverts; with one: the public list with its adverts
		RecordSet mine = model.onlineList(new Record(), 0);
		assertEquals("1 4", mine.get(0).get("id") + " " + mine.get(1).get("id"));
		assertEquals(2, mine.size());
		// Territory 3 with an empty term gives the public list of five rows, with an advert at
		// index 2.
		RecordSet bosnia = model.onlineList(new Record("terId", 3, "term", ""), 0);
		assertEquals(5, bosnia.size());
		assertTrue(bosnia.get(2).getBool("advert"));

		// Two rows are saved locally in territories 2 and 3 for the offline lookup below.
		model.save(new Record("id", 9, "title", "Stored", "terId", 2, "starts", "2027-01-01 00:00:00"));
		model.save(new Record("id", 10, "title", "Elsewhere", "terId", 3, "starts", "2027-01-01 00:00:00"));
		Global.setDebugNetworkConnection(0);
		try {
			// Offline, the list comes from the saved rows filtered by territory, so only the
			// territory 2 row is returned.
			RecordSet stored = model.onlineList(new Record("terId", 2, "es", 0, "term", ""), 0);
			assertEquals(1, stored.size());
			assertEquals("Stored", stored.get(0).get("title"));
			// A second argument of 10 returns nothing, since only one saved row matches.
			assertTrue(model.onlineList(new Record("terId", 2, "term", ""), 10).isEmpty());
		} finally {
			Global.setDebugNetworkConnection(null);
		}
	}
}
