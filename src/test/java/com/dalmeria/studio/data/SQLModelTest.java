/*
 * Checks SQLModel.saveAll and truncateCache against Robolectric's SQLite. One model is the app's
 * Article; the other is a small model declared here with a BLOB column. Rows are written in
 * batches and read back with raw queries, so the assertions see what actually reached the tables.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.articles.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLModelTest {

	@Test
	public void saveAllInsertsAndUpdatesAndTruncateCacheKeepsTheNewest() throws Exception {
		Article article = new Article(RuntimeEnvironment.getApplication());
		RecordSet rows = new RecordSet();
		rows.add(new Record("id", 1, "title", "One", "published", "2026-11-01 10:00:00"));
		rows.add(new Record("id", 2, "title", "Two's", "published", "2026-11-03 10:00:00"));
		// The first batch only inserts ids 1 and 2; the apostrophe in one title checks that
		// quoting survives the write.
		article.saveAll(rows);
		// An insert ahead of an update in one batch
		rows = new RecordSet();
		rows.add(new Record("id", 3, "title", "Three", "published", "2026-11-02 10:00:00"));
		rows.add(new Record("id", 1, "title", "One again", "published", "2026-11-01 10:00:00"));
		article.saveAll(rows);
		// Newest first: 2, then 3, then 1. Id 1 holds its updated title, so the update later in
		// the batch did not stop the insert ahead of it.
		assertEquals("2 Two's, 3 Three, 1 One again", titles(article));
		// Keeping two rows drops the oldest by publish time, which here is id 1.
		article.truncateCache(2);
		assertEquals("2 Two's, 3 Three", titles(article));
	}

	/** A model with a binary column, which saveAll fills from the value's address */
	private static class Photos extends SQLModel {
		Photos() { super(RuntimeEnvironment.getApplication()); }
		protected Database setDatabase() { return new Database("photos.db", 1); }
		protected Table setTable() { return new Table("photos", new String[] { "title VARCHAR(80)", "image BLOB" }); }
		protected boolean onUpgrade(int oldVersion, int newVersion) { return false; }
		/**
		 * The model lists itself as the only model of its database.
		 */
		protected SQLModel[] registredModels() { return new SQLModel[] { this }; }
	}

	@Test
	public void saveAllKeepsRowsBesideOnesWithBinaryData() throws Exception {
		// Started first because saveAll fills the BLOB from the image URL in row 2.
		AppDriver.startServer();
		Photos photos = new Photos();
		RecordSet rows = new RecordSet();
		rows.add(new Record("id", 1, "title", "Plain"));
		rows.add(new Record("id", 2, "title", "Picture", "image", "http://www.news-portal.example/images/news.png"));
		rows.add(new Record("id", 3, "title", "After"));
		photos.saveAll(rows);
		String out = "";
		for (Record row : photos.query("SELECT `id`, `title`, `image` IS NOT NULL AS `pic` FROM `photos` ORDER BY `id`")) {
			out += ", " + row.get("id") + " " + row.get("title") + " " + row.get("pic");
		}
		// Every row is present with its title, and only row 2 has a non-null image. The binary row
		// neither lost its neighbours nor gave them its image.
		assertEquals(", 1 Plain 0, 2 Picture 1, 3 After 0", out);
	}

	/**
	 * Joins the id and title of every article, newest first, with ", " between them. substring(2)
	 * drops the leading separator, so an empty table would make it throw.
	 */
	private static String titles(Article article) {
		String out = "";
		for (Record row : article.query("SELECT `id`, `title` FROM `articles` ORDER BY `published` DESC")) {
			out += ", " + row.get("id") + " " + row.get("title");
		}
		return out.substring(2);
	}
}
