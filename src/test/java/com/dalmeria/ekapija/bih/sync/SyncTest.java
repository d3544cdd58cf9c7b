/*
 * Runs Sync against the local feed server: execute pulls the changes made after the time stored
 * under SHARED_KEY_LAST_UPDATE into the articles, events and tenders tables and returns a count,
 * 32 on a fresh run. Offline mode keeps that copy usable for lists and details without a network,
 * while a territory change or a return to online mode empties it. A meta error or a newer required
 * app version makes execute throw with nothing written. counts gives the three table sizes as one
 * string and spectypes the sorted distinct spectype_s values of a result.
 */
package com.dalmeria.ekapija.bih.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.Config;
import com.dalmeria.ekapija.bih.articles.Article;
import com.dalmeria.ekapija.bih.events.Event;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.Synchronization;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void offlineModeKeepsASyncedCopyForListsAndDetailsWithoutNetwork() throws Exception {
		AppDriver.startServer();
		Preferences.setContext(app);
		Preferences.setSetupCompleted();
		Preferences.setMode(1);
		// setMode(1) with a network starts SyncService, and runServices runs it, filling 21, 6 and
		// 4 rows.
		AppDriver.runServices();
		assertEquals("21 6 4", counts());

		Global.setDebugNetworkConnection(0);
		try {
			Activity news = AppDriver.launch();
			Article article = new Article(news);
			assertTrue(AppDriver.texts(news.getWindow().getDecorView()).contains(article.getOffLineItem(1).get("title")));
			// Offline, onlineList reads the local copy; an empty spectype_s filter yields rows
			// that all lack one ("[]", since no rows would print "none"), "*" yields every type,
			// and one type only itself.
			assertEquals("[]", spectypes(article.onlineList(new Record("sgid_is", 0, "spectype_s", "", "term", ""), 0)));
			assertEquals("[IFCS, INTW, KJK1, KJK2, PPOS, PSFN]", spectypes(article.onlineList(new Record("sgid_is", 0, "spectype_s", "*", "term", ""), 0)));
			assertEquals("[INTW]", spectypes(article.onlineList(new Record("sgid_is", 0, "spectype_s", "INTW", "term", ""), 0)));
			assertEquals("Energy efficiency conference", new Event(news).onlineItem(2).get("title"));
		} finally {
			Global.setDebugNetworkConnection(null);
		}

		Preferences.setTerritory(5);
		// A territory change empties all three tables until the next sync.
		assertEquals("0 0 0", counts());
		AppDriver.runServices();
		assertEquals("21 6 4", counts());
		Preferences.setMode(0);
		// Returning to online mode drops the local copy too.
		assertEquals("0 0 0", counts());
	}

	@Test
	public void executeAppliesInsertsUpdatesAndDeletesSinceTheStoredTime() throws Exception {
		AppDriver.startServer();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(32, new Sync(app).execute());
		// A run stores the time of the update as 14 digits.
		assertTrue(preferences.getString(Synchronization.SHARED_KEY_LAST_UPDATE, "").matches("[0-9]{14}"));
		Article article = new Article(app);
		String title = article.read(new String[] { "title" }, 4).get("title");
		article.delete(1);
		article.save(new Record("id", 4, "title", "Old title"));
		// Local edits after the first run: delete 1, overwrite 4, and keep a row 13 for the
		// withdrawal to remove.
		article.save(new Record("id", 13, "title", "Withdrawn"));

		// Since then: articles 1, 2 and 14 published, 4 changed, 13 withdrawn, and four tenders
		preferences.edit().putString(Synchronization.SHARED_KEY_LAST_UPDATE, "20261130000000").commit();
		// Nine records: three published, one changed, one withdrawn and four tenders.
		assertEquals(9, new Sync(app).execute());
		assertEquals("Grain harvest up by a tenth", article.read(new String[] { "title" }, 1).get("title"));
		// The changed article 4 gets the server's title back over the local one.
		assertEquals(title, article.read(new String[] { "title" }, 4).get("title"));
		assertNull(article.read(new String[] { "title" }, 13));
		// The stored time moves on after the run.
		assertFalse(preferences.getString(Synchronization.SHARED_KEY_LAST_UPDATE, "").equals("20261130000000"));
	}

	@Test
	public void executeStopsOnAMetaErrorOrANewerAppVersion() throws Exception {
		AppDriver.startServer();
		// An answer whose meta carries an error: the feed's answer for an unknown document
		Sync failing = new Sync(app) {
			@Override
			protected String defineURL(Context context) {
				return Config.FEED_URL + "singleDocument.php?id=0&since=";
			}
		};
		try {
			failing.execute();
			fail();
		} catch (Synchronization.MetaErrorException e) {
			// The error code comes from the answer's meta.
			assertEquals(404, (int) e.getCode());
		}
		// With versionCode 0 the app is older than the required version 1.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		try {
			new Sync(app).execute();
			fail();
		} catch (Synchronization.AppVersionException e) {
			assertEquals(1, (int) e.getVersion());
		}
		// Neither failure marks the sync complete or leaves rows behind.
		assertFalse(Sync.isSyncComplete(app));
		assertEquals("0 0 0", counts());
	}

	private String counts() {
		Article article = new Article(app);
		String out = "";
		for (String table : new String[] { "articles", "events", "tenders" }) {
			// Counts go in the order articles, events, tenders, each after a space; trim drops the
			// leading one.
			out += " " + article.querySingle("SELECT COUNT(*) AS `n` FROM `" + table + "`").get("n");
		}
		return out.trim();
	}

	private static String spectypes(RecordSet rows) {
		TreeSet<String> out = new TreeSet<String>();
		for (Record row : rows) {
			// Rows without spectype_s are skipped, so a non-empty result where none has one still
			// gives "[]".
			if (!row.isEmpty("spectype_s")) out.add(row.get("spectype_s"));
		}
		return rows.isEmpty() ? "none" : out.toString();
	}

	@Test
	public void executeAgainOrDeleteAfterSaveKeepsCurrentData() throws Exception {
		AppDriver.startServer();
		Sync sync = new Sync(app);
		sync.execute();
		Article article = new Article(app);
		article.save(new Record("id", 4, "title", "Changed since"));
		article.delete(1);
		sync.execute();
		assertEquals("Changed since", article.read(new String[] { "title" }, 4).get("title"));
		// A second run with the stored time unchanged does not undo local edits: article 4 keeps
		// its local title and 1 stays deleted.
		assertNull(article.read(new String[] { "title" }, 1));

		// One window: article 30 published, then withdrawn
		RecordSet records = new RecordSet();
		records.add(new Record("id", 30, "type", "INSERT", "fields", new Record("title", "Gone")));
		records.add(new Record("id", 30, "type", "DELETE"));
		// The records are applied in list order, so the delete after the insert leaves no row 30.
		sync.new SynchronizationTable("articles", 0, records).synchronize(article);
		assertNull(article.read(new String[] { "title" }, 30));
	}
}
