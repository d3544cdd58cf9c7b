/*
 * End-to-end Robolectric tests of the news and special-article screens and of the Article model.
 * Each test launches the app through AppDriver against the local feed server, with setup marked
 * done so the launch ends on the news list. Tests drive the screens by clicks while
 * AppDriver.settle lets background loads land. The debug network state, log level and HTTP proxy
 * properties are process-wide, so tests that change them restore them in a finally block.
 */
package com.dalmeria.ekapija.bih.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.Categories;
import com.dalmeria.ekapija.bih.Category;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.companies.CompaniesActivity;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.ekapija.bih.sync.Sync;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DevelopmentActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.SharedStorage;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.channels.NoConnectionPendingException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

	/**
	 * The Robolectric application, whose shadow records the activities and services the app
	 * starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The app's start after setup: the splash, then the news screen. */
	private ArticlesActivity news() throws Exception {
		AppDriver.startServer();
		// A static field keeps its value between tests in one JVM, so it is cleared before every
		// launch. Each test then starts with the back button needing two presses to leave.
		ReflectionHelpers.setStaticField(DalmeriaActivity.class, "confirmExitTextSet", false);
		Preferences.setContext(app);
		// Without this the launch would not end on the ArticlesActivity that the cast below
		// expects.
		Preferences.setSetupCompleted();
		return (ArticlesActivity) AppDriver.launch();
	}

	/** Follows the activity the app started last. */
	private ArticlesActivity next() throws Exception {
		// follow also starts any activity the new one starts in turn, so this returns the screen
		// that finally shows.
		Activity next = AppDriver.follow(shadowOf(app).getNextStartedActivity());
		AppDriver.settle(300);
		return (ArticlesActivity) next;
	}

	private static void idle(int seconds) {
		// Advances the paused main looper's clock, so delayed work such as closing a menu runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static ViewGroup strip(Activity a) {
		return (ViewGroup) a.findViewById(R.id.categoriesScrollWrapper);
	}

	/**
	 * The page number is the child's position in panelsWrapper, which matches its position in the
	 * category strip.
	 */
	private static View panel(Activity a, int page) {
		return ((ViewGroup) a.findViewById(R.id.panelsWrapper)).getChildAt(page);
	}

	private static ListView list(Activity a, int page) {
		return (ListView) panel(a, page).findViewById(R.id.list);
	}

	/** The texts of every row (headers and footer included), all laid out. */
	private static List<List<String>> rows(ListView list) throws Exception {
		AppDriver.settle(300);
		// A ListView only makes child views for rows inside its height. A 9000 px height lays out
		// every row here, so getChildCount covers the whole list.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 9000);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(AppDriver.texts(list.getChildAt(i)));
		}
		return rows;
	}

	@Test
	public void newsListsCategoriesWithHeaderRowsAdvertsAndPages() throws Exception {
		ArticlesActivity news = news();
		// One strip button and one panel for each of the ten categories.
		assertEquals(10, strip(news).getChildCount());
		assertEquals(10, ((ViewGroup) news.findViewById(R.id.panelsWrapper)).getChildCount());
		ListView all = list(news, 0);
		List<List<String>> rows = rows(all);
		// The first article (quality "H") heads the list with its large image
		assertEquals(List.of("Grain harvest up by a tenth", "01. 12. 2026. | 09:10"), rows.get(0));
		assertNotNull(((ImageView) all.getChildAt(0).findViewById(R.id.image)).getDrawable());
		assertEquals(List.of("New solar park starts feeding the grid", "30. 11. 2026. | 14:00"), rows.get(1));
		// A thumbnail scaled by the resizer (the source image is 80x60)
		ImageView thumbnail = (ImageView) all.getChildAt(1).findViewById(R.id.image);
		// 90 is the thumbnail width that prepare puts on list images ("90x65"), so the 80 px
		// source was scaled up.
		assertEquals(90, thumbnail.getDrawable().getIntrinsicWidth());
		assertEquals(View.GONE, all.getChildAt(3).findViewById(R.id.image).getVisibility());
		assertEquals(List.of("Office space to let in the city centre", "Advertisement"), rows.get(2));
		// An advert row opens its own address with ACTION_VIEW instead of the article details.
		all.getChildAt(2).findViewById(R.id.item).performClick();
		Intent advert = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://www.news-portal.example/adverts/1", advert.getAction() + " " + advert.getData());

		// The end of the list loads the next page, then the footer goes
		all.setSelection(all.getCount() - 1);
		AppDriver.settle(1500);
		rows = rows(all);
		// Each article once: the offsets count the header article and the adverts
		assertEquals(13, rows.size());
		assertEquals(List.of("Furniture maker opens a plant", "20. 11. 2026. | 11:00"), rows.get(12));
		assertEquals(0, all.getFooterViewsCount());

		// A tapped category shows its panel and loads its list once
		strip(news).getChildAt(2).performClick();
		AppDriver.settle(1500);
		ListView energy = list(news, 2);
		assertTrue(rows(energy).contains(List.of("Wind farm gets its permit", "21. 11. 2026. | 10:30")));
		strip(news).getChildAt(0).performClick();
		strip(news).getChildAt(2).performClick();
		AppDriver.settle(500);
		// Switching away and back reuses the same ListView instead of loading it again.
		assertSame(energy, list(news, 2));

		// A category without articles shows the empty text
		strip(news).getChildAt(5).performClick();
		AppDriver.settle(1500);
		assertEquals(List.of(news.getString(R.string.list_empty)), AppDriver.texts(panel(news, 5).findViewById(R.id.empty)));

		// No network (online mode keeps no copy): the error with try-again
		Global.setDebugNetworkConnection(0);
		try {
			strip(news).getChildAt(6).performClick();
			AppDriver.settle(1500);
			View preloader = panel(news, 6).findViewById(R.id.preloader);
			assertEquals(List.of("No internet connection is available", "Try again"), AppDriver.texts(preloader));
			preloader.findViewById(R.id.preloader_tryAgainButton).performClick();
			// Try-again while still offline only shows a toast and keeps the error in place.
			assertEquals("There is still no internet connection", ShadowToast.getTextOfLatestToast());
			Global.setDebugNetworkConnection(null);
			preloader.findViewById(R.id.preloader_tryAgainButton).performClick();
			AppDriver.settle(1500);
			// Headed by an article without image
			assertTrue(rows(list(news, 6)).get(0).contains("Central bank keeps the rate at four percent"));
		} finally {
			Global.setDebugNetworkConnection(null);
		}
	}

	@Test
	public void categoriesMenuSwitchesCategoriesOffAndOn() throws Exception {
		ArticlesActivity news = news();
		View menu = news.findViewById(R.id.categoriesMenuWrapper);
		news.findViewById(R.id.btn_categoriesMenu).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		ViewGroup items = (ViewGroup) news.findViewById(R.id.categoriesMenu);
		assertEquals(10, items.getChildCount());
		items.getChildAt(2).performClick();
		assertEquals(9, strip(news).getChildCount());
		assertEquals(9, ((ViewGroup) news.findViewById(R.id.panelsWrapper)).getChildCount());
		assertFalse(AppDriver.texts(strip(news)).contains("Energy"));
		// Back closes the menu first
		news.onBackPressed();
		idle(1);
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(news.isFinishing());

		// Kept across starts; switched on again it comes back
		news.finish();
		news = news();
		assertEquals(9, strip(news).getChildCount());
		news.findViewById(R.id.btn_categoriesMenu).performClick();
		((ViewGroup) news.findViewById(R.id.categoriesMenu)).getChildAt(2).performClick();
		assertEquals("Energy", ((TextView) strip(news).getChildAt(2)).getText().toString());
		AppDriver.settle(1500);
		assertTrue(rows(list(news, 0)).size() > 1);
	}

	@Test
	public void specialArticlesListTypesInBlocksAndHeadersMoveToTheirPanel() throws Exception {
		news().findViewById(R.id.tab_ekapija_plus).performClick();
		ArticlesActivity plus = next();
		AppDriver.settle(1000);
		// "All" first, then one tab for each special type.
		assertEquals(List.of("All", "Interview", "Personal finances", "Who is who: politics and industry",
				"Who is who: culture and sport", "After work", "In focus"), AppDriver.texts(strip(plus)));
		ListView all = list(plus, 0);
		List<List<String>> rows = rows(all);
		// Only the first row of a type block carries the type's title. The next row of the same
		// type (Tom Reed) has none.
		assertEquals(List.of("Interview", "Jane Brook - Small firms need faster courts"), rows.get(0));
		assertEquals(List.of("Tom Reed - The port doubles its cranes"), rows.get(1));
		assertEquals(List.of("Personal finances", "How to read a loan offer - Look at the total cost, not the rate"), rows.get(2));
		assertEquals(List.of("In focus", "In focus: the energy market - Prices, plans and new players"), rows.get(rows.size() - 1));
		// No header and no footer: the special list comes in one piece, with no further pages.
		assertEquals(0, all.getHeaderViewsCount() + all.getFooterViewsCount());

		all.getChildAt(2).findViewById(R.id.header).performClick();
		AppDriver.settle(1500);
		// Tapping a block's title scrolls to that type's panel, here 2 for Personal finances, and
		// loads it.
		assertEquals(2, ((LockingHorizontalScrollView) plus.findViewById(R.id.panelsController)).getPosition());
		assertEquals("How to read a loan offer - Look at the total cost, not the rate", rows(list(plus, 2)).get(0).get(0));
	}

	@Test
	public void detailsShowTheArticleAndTheHeaderButtonsWork() throws Exception {
		ArticlesActivity news = news();
		rows(list(news, 0));
		list(news, 0).getChildAt(0).performClick();
		ArticlesActivity details = next();
		assertEquals(List.of("Back", "Share", "Font size", "Business News", "Grain harvest up by a tenth",
				"01. 12. 2026. | 09:10 | Farm Weekly", "Staff photo"), AppDriver.texts(details.getWindow().getDecorView()));
		assertNotNull(((ImageView) details.findViewById(R.id.image_wrapper).findViewWithTag("+image")).getDrawable());
		WebView text = (WebView) details.findViewById(R.id.text);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Farms in the northern plain"));

		// A portal link in the text opens that item's screen
		shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "http://www.news-portal.example/?id=1&type=3");
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(CompaniesActivity.class.getName() + " Details", link.getComponent().getClassName() + " " + link.getStringExtra("_action"));

		details.findViewById(R.id.btn_share).performClick();
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title, a newline and the article's portal link with type 0.
		assertEquals("Grain harvest up by a tenth\nhttp://www.news-portal.example/?id=1&type=0", share.getStringExtra(Intent.EXTRA_TEXT));

		details.findViewById(R.id.btn_font).performClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.fontSize_wrapper).getVisibility());
		((SeekBar) details.findViewById(R.id.fontSize_controller)).setProgress(8);
		assertEquals(20, text.getSettings().getDefaultFontSize());
		// Back first closes the font panel; a further tap on the back button is needed to finish.
		details.onBackPressed();
		idle(1);
		assertEquals(View.GONE, details.findViewById(R.id.fontSize_wrapper).getVisibility());
		details.findViewById(R.id.btn_back).performClick();
		assertTrue(details.isFinishing());

		// A special article: the comment line, the standard image inline in the text with its author; the size kept
		news.triggerAction(ArticlesActivity.class, "Details", 16, true, "");
		details = next();
		assertTrue(AppDriver.texts(details.findViewById(R.id.content)).contains("Business News comment: Look at the total cost, not the rate"));
		text = (WebView) details.findViewById(R.id.text);
		assertEquals(View.GONE, details.findViewById(R.id.image_wrapper).getVisibility());
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("src=\"http://images.example/?size="));
		assertEquals(20, text.getSettings().getDefaultFontSize());
	}

	@Test
	public void detailsOfAnUnknownArticleOrWithoutNetworkOfferTryAgain() throws Exception {
		ArticlesActivity news = news();
		// An id the feed does not know gives the "no longer available" text, still with try-again.
		news.triggerAction(ArticlesActivity.class, "Details", 999, false, "");
		View preloader = next().findViewById(R.id.preloader);
		assertEquals(List.of("This article is no longer available", "Try again"), AppDriver.texts(preloader));

		Global.setDebugNetworkConnection(0);
		try {
			news.triggerAction(ArticlesActivity.class, "Details", 2, false, "");
			ArticlesActivity details = next();
			preloader = details.findViewById(R.id.preloader);
			assertEquals(List.of("No internet connection is available", "Try again"), AppDriver.texts(preloader));
			Global.setDebugNetworkConnection(null);
			preloader.findViewById(R.id.preloader_tryAgainButton).performClick();
			AppDriver.settle(1500);
			assertTrue(AppDriver.texts(details.findViewById(R.id.content)).contains("New solar park starts feeding the grid"));
		} finally {
			Global.setDebugNetworkConnection(null);
		}
	}

	@Test
	public void leavingDetailsWhileTheArticleLoadsDropsIt() throws Exception {
		ArticlesActivity news = news();
		List<Runnable> loads = new ArrayList<Runnable>();
		// Queued AsyncTasks are collected instead of run, so the article load is still pending
		// when the activity is destroyed.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(loads::add);
		try {
			news.triggerAction(ArticlesActivity.class, "Details", 16, true, "");
			org.robolectric.Robolectric.buildActivity(ArticlesActivity.class, shadowOf(app).getNextStartedActivity()).setup().pause().stop().destroy();
		} finally {
			org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// Opening the details queued exactly one background load.
		assertEquals(1, loads.size());
		Thread load = new Thread(loads.get(0));
		load.start();
		load.join();
		// No assertion follows: the test passes if delivering the result to the destroyed screen
		// throws nothing.
		AppDriver.settle(300);
	}

	@Test
	public void backAsksTwiceToLeaveAndTheLogoResetsTheApp() throws Exception {
		ArticlesActivity news = news();
		news.onBackPressed();
		// The first back press only shows the toast.
		assertEquals("Touch again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(news.isFinishing());
		news.onBackPressed();
		assertTrue(news.isFinishing());

		news = news();
		news.findViewById(R.id.logo).performClick();
		assertTrue(news.isFinishing());
		// The logo finishes the screen and starts the same activity again.
		assertEquals(news.getIntent().getComponent(), shadowOf(app).getNextStartedActivity().getComponent());

		// At log level 5 the logo opens DevelopmentActivity instead; null restores the default.
		Global.setLogLevel(5);
		try {
			news().findViewById(R.id.logo).performClick();
			assertEquals(DevelopmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		} finally {
			Global.setLogLevel(null);
		}
	}

	private static List<String> ids(RecordSet records) {
		List<String> ids = new ArrayList<String>();
		for (Record record : records) {
			// A missing id reads as "", because Record.get never returns null.
			ids.add(record.get("id"));
		}
		return ids;
	}

	@Test
	public void onlineListFallsBackToStoredRowsAndSortsSpecialBlocks() throws Exception {
		ArticlesActivity news = news();
		Article article = new Article(news);
		Record energy = new Record("sgid_is", 2, "spectype_s", "", "term", "");
		Record plus = new Record("sgid_is", 0, "spectype_s", "*", "term", "");
		Global.setDebugNetworkConnection(0);
		try {
			// In the default online mode nothing is stored locally, so without network the list
			// call throws.
			article.onlineList(energy, 0);
			fail("online mode keeps no rows");
		} catch (NoConnectionPendingException e) {
			Global.setDebugNetworkConnection(null);
		}
		// Mode 1 keeps a local copy. The sync fills it, and three more INTW articles are saved,
		// ids 31 to 33 on successive days.
		SharedStorage.put(app, Preferences.KEY_MODE, 1);
		Sync.synchronize(news, true, false);
		for (int day = 1; day < 4; day++) {
			article.save(new Record("id", 30 + day, "spectype_s", "INTW", "published", "2026-10-0" + day + " 08:00:00", "image", "a.png"));
		}
		// A failed request gives the stored rows at any offset
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "9");
		try {
			// Offsets 0 and 10 alike give the same stored rows 2 and 11.
			assertEquals(List.of("2", "11"), ids(article.onlineList(energy, 0)));
			assertEquals(List.of("2", "11"), ids(article.onlineList(energy, 10)));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// Without network only the first page; "*" in blocks (PPOS, IFCS, INTW, KJK1, KJK2, PSFN) within their limits
		Global.setDebugNetworkConnection(0);
		try {
			// Offline, only offset 0 reads stored rows; a later page is empty.
			assertEquals(0, article.onlineList(energy, 10).size());
			RecordSet blocks = article.onlineList(plus, 0);
			// Of the three INTW rows saved above, only 33, the one with the latest date, is in the
			// result.
			assertEquals(List.of("20", "21", "22", "14", "15", "33", "17", "18", "19", "16"), ids(blocks));
			assertFalse(blocks.get(3).isEmpty("image"));
			assertTrue(blocks.get(5).isEmpty("image"));
		} finally {
			Global.setDebugNetworkConnection(null);
		}
	}

	@Test
	public void prepareFormatsListRowsAndDetails() throws Exception {
		ArticlesActivity news = news();
		Article article = new Article(news);
		String image = "http://www.news-portal.example/images/news.png";
		// A null "line" is kept as a key. The image gets the list size marker "#ImageRecord
		// 90x65".
		Record row = article.prepare(new Record("published", "2026-11-30 14:05:00", "image", image, "line", null), false);
		assertEquals("30. 11. 2026. | 14:05", row.get("published"));
		assertEquals(image + "#ImageRecord 90x65", row.get("image"));
		assertTrue(row.containsKey("line"));
		// The comment line takes the date's place
		assertFalse(article.prepare(new Record("published", "2026-11-30 14:05:00", "line", "Said"), false).containsKey("published"));

		// Details: a high quality image fills the width (1024:768), the source follows the date, "align" goes
		int width = news.getWindowManager().getDefaultDisplay().getWidth();
		Record high = article.prepare(new Record("published", "2026-11-30 14:05:00", "source", "Desk", "image", image,
				"image_quality", "H", "text", "<p align=\"right\">x</p>"), true);
		// The height is width*768/1024: a 480 px width gives 480x360.
		assertEquals(image + "#ImageRecord " + width + "x" + width * 768 / 1024, high.get("image"));
		assertEquals("30. 11. 2026. | 14:05 | Desk", high.get("published"));
		assertTrue(high.get("text").startsWith("<style>body { "));
		assertTrue(high.get("text").endsWith("</style><p =\"right\">x</p>"));
		// A standard image goes into the text, 40% of the width (in dp) at 3:2, with its author
		Record standard = article.prepare(new Record("published", "2026-11-30 14:05:00", "image", image, "image_author", "R. Hill",
				"image_quality", "S", "text", "<p>x</p>"), true);
		// The standard image leaves the "image" key empty and goes through the resizer into the
		// text. Here 128 is 40% of a 320 dp width, and 85 is 128*2/3 rounded down.
		assertTrue(standard.isEmpty("image"));
		assertTrue(standard.get("text").contains("src=\"http://images.example/?size=128x85&mode=match&bg=eee&src=" + image + "\""));
		assertTrue(standard.get("text").contains("R. Hill</div></div>\n<p>x</p>"));
	}

	@Test
	public void advertPositionsAndCategoryPositionsWithCategoriesOff() throws Exception {
		ArticlesActivity news = news();
		RecordSet items = new RecordSet();
		new Article(news).insertAdverts(items, new RecordSet(new Record("id", "a")));
		// With no articles, no adverts are inserted.
		assertTrue(items.isEmpty());
		for (int id = 1; id < 4; id++) {
			items.add(new Record("id", id));
		}
		RecordSet adverts = new RecordSet(new Record("id", "a", "position", 0));
		adverts.add(new Record("id", "b", "position", 2));
		adverts.add(new Record("id", "c", "position", 9));
		new Article(news).insertAdverts(items, adverts);
		// A position counts places in the final list: 0 goes first, 2 goes before the second
		// article, and 9, past the end, is appended.
		assertEquals(List.of("a", "1", "b", "2", "3", "c"), ids(items));
		// Every inserted advert is flagged "advert", which the list rows and clicks check.
		assertTrue(items.get(5).getBool("advert"));

		ArrayList<Category> categories = Article.getCategories(news);
		categories.get(1).setActive(false);
		// Switched-off categories are skipped: with category 1 off, category 3 sits at place 2,
		// and an inactive one gives -1.
		assertEquals(2, Categories.getPhysicalPosition(categories.get(3), categories));
		assertEquals(-1, Categories.getPhysicalPosition(categories.get(1), categories));
		ArrayList<Category> types = Article.getSpectypes(news);
		types.get(2).setActive(false);
		// A switched-off type (index 2) is still found by its code; an empty code gives null.
		assertEquals("Personal finances", Categories.getNameFromSpectype(Article.SPECTYPE_PSFN, types));
		assertEquals(null, Categories.getNameFromSpectype("", types));
	}
}
