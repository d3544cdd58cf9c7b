/*
 * Robolectric tests that drive the companies screen the way a user would. The app is launched, the
 * companies tab is tapped and the started intent is followed; most tests then log in through the
 * not-allowed screen before searching or opening details. The helpers share the Application and
 * the launched news activity in mNews, so login() only works after companiesTab() has run. Each
 * step that waits on the test server is followed by AppDriver.settle, so assertions read finished
 * lists and toasts. A few tests call the Company model and CompaniesActivity.toggleSearchResults
 * directly.
 */
package com.dalmeria.ekapija.bih.companies;

import static com.dalmeria.ekapija.bih.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.articles.ArticlesActivity;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.ekapija.bih.user.UsersActivity;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.SharedStorage;
import com.dalmeria.studio.data.Record;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.NotActiveException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompaniesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by companiesTab() and reused by login() to tap the tab again after the login screen
	 * restarts, so it is null until companiesTab() runs.
	 */
	private Activity mNews;

	/** The app's statics a start and a login set: the first screen's mark and the pending reset. */
	@After
	public void reset() {
		// These are called before each launch as well as after each test, so a launch never starts
		// with flags left set by a start or login.
		ReflectionHelpers.setStaticField(DalmeriaActivity.class, "confirmExitTextSet", false);
		ReflectionHelpers.setStaticField(DalmeriaActivity.class, "resetApplication", false);
	}

	/**
	 * Pops one intent from the shadow application's queue of started activities, so calls must
	 * match the starts one for one; an unread intent would be returned to the next caller instead
	 * of the one it expects.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The app's start (setup done) and a tap on the companies tab. */
	private Activity companiesTab() throws Exception {
		reset();
		// The server must be up before launch, because the tab, the login and the searches all
		// load from it.
		AppDriver.startServer();
		Preferences.setContext(app);
		Preferences.setSetupCompleted();
		mNews = AppDriver.launch();
		mNews.findViewById(R.id.tab_companies).performClick();
		// Without a stored user the tab leads to the not-allowed screen, which the first test
		// checks through its registered-users-only text and the missing search field.
		return AppDriver.follow(next());
	}

	/** Logs in as anna through the not-allowed screen's login button, then taps the companies tab again. */
	private CompaniesActivity login(Activity notAllowed) throws Exception {
		notAllowed.findViewById(R.id.btn_loginBig).performClick();
		Activity login = AppDriver.follow(next());
		((EditText) login.findViewById(R.id.form_username)).setText("anna");
		((EditText) login.findViewById(R.id.form_password)).setText("anna-2026");
		login.findViewById(R.id.btn_submit).performClick();
		// The login request is asynchronous; 1500 ms lets it answer before the toast and the
		// stored user id are read.
		AppDriver.settle(1500);
		assertEquals(app.getString(R.string.login_form_success_message), ShadowToast.getTextOfLatestToast());
		// Id 1 is the account the test server returns for these credentials; the later tests rely
		// on this user being logged in.
		assertEquals(1, Preferences.getUserId());
		next(); // the login screen starts itself anew
		mNews.findViewById(R.id.tab_companies).performClick();
		// Tapping the same tab after the login now opens the search form instead of the
		// not-allowed screen.
		return (CompaniesActivity) AppDriver.follow(next());
	}

	/**
	 * The territory argument is a toggle's view id, not a territory code, and the term is set
	 * before that toggle is tapped so the search posts both.
	 */
	private void search(Activity c, String term, int territory) throws Exception {
		((EditText) c.findViewById(R.id.form_term)).setText(term);
		c.findViewById(territory).performClick();
		c.findViewById(R.id.btn_search).performClick();
		AppDriver.settle(1500);
	}

	/** The values of the key in the listed rows. */
	private static List<String> listed(ListView list, String key) {
		List<String> values = new ArrayList<String>();
		// Footer rows are left out, so a paging footer is never cast to Record; for example, a
		// first page of 10 rows plus a footer gives a count of 11 and reads indexes 0 to 9.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			values.add(((Record) list.getAdapter().getItem(i)).get(key));
		}
		return values;
	}

	/**
	 * Sends down, move and up events 10 ms apart at y 100, with the move halfway along; for 300 to
	 * 20 the move lands at x 160, a leftward swipe.
	 */
	private void fling(View view, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void withoutUserTheNotAllowedScreenLeadsToRegistrationAndLogin() throws Exception {
		Activity companies = companiesTab();
		// The window's whole text tree is searched, so the message can be anywhere on the screen.
		assertTrue(texts(companies.getWindow().getDecorView()).contains(app.getString(R.string.registered_users_only)));
		assertNull(companies.findViewById(R.id.form_term));
		companies.findViewById(R.id.btn_registerBig).performClick();
		Intent register = next();
		assertEquals(UsersActivity.class.getName(), register.getComponent().getClassName());
		// The register button starts UsersActivity with the action in the "_action" extra; that
		// intent is only checked, not followed.
		assertEquals("Registration", register.getStringExtra("_action"));
		assertNotNull(login(companies).findViewById(R.id.form_term));
	}

	@Test
	public void searchByTermAndTerritoryPagesAndReturnsToTheForm() throws Exception {
		CompaniesActivity c = login(companiesTab());
		ToggleButton all = c.findViewById(R.id.form_btn_all), srb = c.findViewById(R.id.form_btn_scg), bih = c.findViewById(R.id.form_btn_bih);
		View form = c.findViewById(R.id.searchForm), results = c.findViewById(R.id.searchResults);
		// With no stored territory, the scg toggle starts checked.
		assertTrue(srb.isChecked() && !all.isChecked() && !bih.isChecked());

		search(c, "tr", R.id.form_btn_all);
		// Two characters are refused with a toast before any request is made.
		assertEquals("Please enter at least 3 characters to search", ShadowToast.getTextOfLatestToast());
		// A value of 0 makes the app see no connection; the finally block restores null so later
		// searches and tests reach the server.
		Global.setDebugNetworkConnection(0);
		try {
			search(c, "trading", R.id.form_btn_all);
		} finally {
			Global.setDebugNetworkConnection(null);
		}
		assertEquals(app.getString(R.string.network_connection_is_not_available), ShadowToast.getTextOfLatestToast());
		// A failed search keeps the results panel hidden.
		assertEquals(View.GONE, results.getVisibility());

		search(c, "trading", R.id.form_btn_bih);
		// The three toggles act as one choice: checking bih clears the other two.
		assertTrue(bih.isChecked() && !srb.isChecked() && !all.isChecked());
		assertEquals(View.GONE, form.getVisibility());
		ListView list = c.findViewById(R.id.list_search).findViewById(R.id.list);
		// The bih territory limits the results to these four names, in the server's order.
		assertEquals(Arrays.asList("Birch Trading", "Elm Trading", "Harbor Trading", "Kestrel Trading"), listed(list, "name"));
		// Refine search animates back to the form; 500 ms lets the panels switch before visibility
		// is read.
		c.findViewById(R.id.btn_refineSearch).performClick();
		AppDriver.settle(500);
		assertEquals(View.VISIBLE, form.getVisibility());
		assertEquals(View.GONE, results.getVisibility());

		search(c, "trading", R.id.form_btn_all);
		list = c.findViewById(R.id.list_search).findViewById(R.id.list);
		// All territories give a full first page of 10 rows.
		assertEquals(10, listed(list, "id").size());
		// Selecting the last row makes the list fetch the next page; after settling, index 10
		// holds the first row of that page.
		list.setSelection(9);
		AppDriver.settle(1500);
		assertEquals("Kestrel Trading", listed(list, "name").get(10));
		// Back from the results returns to the form instead of finishing the activity.
		c.onBackPressed();
		AppDriver.settle(500);
		assertEquals(View.VISIBLE, form.getVisibility());
		assertEquals(View.GONE, results.getVisibility());

		search(c, "nothing like it", R.id.form_btn_all);
		// A search without matches shows the empty view with the companies-specific message.
		assertEquals(View.VISIBLE, c.findViewById(R.id.empty).getVisibility());
		assertEquals(app.getString(R.string.companies_search_empty), ((TextView) c.findViewById(R.id.txt_emptyLarge)).getText().toString());
	}

	@Test
	public void detailsShowInfoRatingFinancesAndRelatedArticles() throws Exception {
		CompaniesActivity c = login(companiesTab());
		search(c, "riverside", R.id.form_btn_scg);
		ListView list = c.findViewById(R.id.list_search).findViewById(R.id.list);
		// Clicks the row's inner item view, which starts the details activity.
		list.getChildAt(0).findViewById(R.id.item).performClick();
		Activity d = AppDriver.follow(next());
		View decor = d.getWindow().getDecorView();
		assertTrue(texts(decor).containsAll(Arrays.asList("Riverside Power", "Website:", "www.riverside-power.example", "Phone:", "+1 020 0200",
				"Credit rating taken from Credit Bureau")));
		// The label made of R.string.belex and a colon must be absent for this company.
		assertFalse(texts(decor).contains(app.getString(R.string.belex) + ":"));
		assertNotNull(((ImageView) decor.findViewWithTag("+logo")).getDrawable());
		// Index 2 of the compound drawables is the right-hand one, where the credit rating icon is
		// shown.
		assertNotNull(((TextView) d.findViewById(R.id.txt_rating)).getCompoundDrawables()[2]);
		assertTrue(shadowOf((WebView) decor.findViewWithTag("+description")).getLastLoadDataWithBaseURL().data.contains("hydro plants"));

		WebView charts = d.findViewById(R.id.web_financeCharts);
		assertEquals(View.VISIBLE, charts.getVisibility());
		assertEquals("file:///android_asset/finance_charts.html", shadowOf(charts).getLastLoadedUrl());
		// The WebViewClient's onPageFinished is called by hand; in response the page loads a
		// javascript: URL that calls drawChart, so the last loaded URL changes.
		shadowOf(charts).getWebViewClient().onPageFinished(charts, shadowOf(charts).getLastLoadedUrl());
		assertTrue(shadowOf(charts).getLastLoadedUrl().startsWith("javascript: drawChart('Revenue (million)'"));

		ViewGroup tabs = d.findViewById(R.id.tabs);
		View pager = d.findViewById(R.id.panelsController);
		int active = app.getResources().getColor(R.color.txt_primary);
		// A leftward fling moves the pager forward one panel, which marks tab child 2 as active
		// and clears the highlight on child 0.
		fling(pager, 300, 20);
		AppDriver.settle(300);
		assertEquals(active, ((TextView) tabs.getChildAt(2)).getCurrentTextColor());
		assertFalse(active == ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
		// The related-articles list is not built until its tab is opened.
		assertNull(d.findViewById(R.id.list_articles).findViewById(R.id.list));
		tabs.getChildAt(4).performClick();
		// Opening the tab loads the articles from the server, hence the 1500 ms wait.
		AppDriver.settle(1500);
		assertEquals(active, ((TextView) tabs.getChildAt(4)).getCurrentTextColor());
		ListView articles = d.findViewById(R.id.list_articles).findViewById(R.id.list);
		assertEquals(Arrays.asList("2", "22", "11"), listed(articles, "id"));
		articles.getChildAt(0).findViewById(R.id.item).performClick();
		Intent article = next();
		assertEquals(ArticlesActivity.class.getName(), article.getComponent().getClassName());
		// The clicked row's article id is passed as "_argument-0" to ArticlesActivity.
		assertEquals(2, article.getIntExtra("_argument-0", 0));
	}

	@Test
	public void detailsWithoutFinancesAndNewsOrOfAnUnknownCompany() throws Exception {
		AppDriver.startServer();
		Preferences.setContext(app);
		Preferences.setUser(1, "anna");
		// The user is stored directly and the details action is started by intent, skipping the
		// launch and the login.
		Activity d = AppDriver.follow(DalmeriaActivity.actionIntent(app, CompaniesActivity.class, "Details", 4));
		// Company 4 has neither finances nor news, so no tabs are built and only one panel is
		// added.
		assertEquals(0, ((ViewGroup) d.findViewById(R.id.tabs)).getChildCount());
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.panelsWrapper)).getChildCount());
		// An unknown id shows the no-longer-available message in the preloader instead of details.
		d = AppDriver.follow(DalmeriaActivity.actionIntent(app, CompaniesActivity.class, "Details", 999));
		assertEquals(app.getString(R.string.article_no_longer_available),
				((TextView) d.findViewById(R.id.preloader_errorMessage)).getText().toString());

		try {
			// onlineItem signals an unknown company with NotActiveException.
			new Company(app).onlineItem(999);
			fail();
		} catch (NotActiveException expected) {
		}
		// With user id 0, even a known company fails with NetworkErrorException.
		Preferences.setUser(0, "");
		try {
			new Company(app).onlineItem(1);
			fail();
		} catch (NetworkErrorException expected) {
		}
	}

	@Test
	public void storedTerritoryIsPreselectedAndToggleSearchResultsModes() throws Exception {
		Preferences.setContext(app);
		Preferences.setUser(1, "anna");
		// A stored territory overrides the default scg toggle.
		SharedStorage.put(app, Preferences.KEY_TERRITORY, AppActivity.TERRITORY_BIH);
		CompaniesActivity c = Robolectric.buildActivity(CompaniesActivity.class,
				DalmeriaActivity.actionIntent(app, CompaniesActivity.class, "Index")).setup().get();
		assertTrue(((ToggleButton) c.findViewById(R.id.form_btn_bih)).isChecked());
		assertFalse(((ToggleButton) c.findViewById(R.id.form_btn_scg)).isChecked());

		View results = c.findViewById(R.id.searchResults);
		// Mode 0 returns false while the results are hidden; the last call shows it returns true
		// once they are shown.
		assertFalse(c.toggleSearchResults(0));
		// Mode 1 shows the results; the 500 ms wait lets the switch finish.
		assertTrue(c.toggleSearchResults(1));
		AppDriver.settle(500);
		assertEquals(View.VISIBLE, results.getVisibility());
		// Mode 2 flips between results and form: the first call hides the results and shows the
		// form, the second shows the results again.
		assertTrue(c.toggleSearchResults(2));
		AppDriver.settle(500);
		assertEquals(View.GONE, results.getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.searchForm).getVisibility());
		assertTrue(c.toggleSearchResults(2));
		assertEquals(View.VISIBLE, results.getVisibility());
		assertTrue(c.toggleSearchResults(0));
	}

	@Test
	public void creditRatingIcons() {
		assertEquals(R.drawable.credit_rating_0, Company.getCreditRatingIcon(Company.CREDIT_RATING_RED));
		assertEquals(R.drawable.credit_rating_1, Company.getCreditRatingIcon(Company.CREDIT_RATING_YELLOW));
		assertEquals(R.drawable.credit_rating_2, Company.getCreditRatingIcon(Company.CREDIT_RATING_GREEN));
		// Any value other than the three rating constants maps to 0, meaning no icon.
		assertEquals(0, Company.getCreditRatingIcon(3));
	}
}
