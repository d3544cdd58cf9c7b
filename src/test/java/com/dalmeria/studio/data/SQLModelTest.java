package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;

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
		article.saveAll(rows);
		// An insert ahead of an update in one batch
		rows = new RecordSet();
		rows.add(new Record("id", 3, "title", "Three", "published", "2026-11-02 10:00:00"));
		rows.add(new Record("id", 1, "title", "One again", "published", "2026-11-01 10:00:00"));
		article.saveAll(rows);
		assertEquals("2 Two's, 3 Three, 1 One again", titles(article));
		article.truncateCache(2);
		assertEquals("2 Two's, 3 Three", titles(article));
	}

	private static String titles(Article article) {
		String out = "";
		for (Record row : article.query("SELECT `id`, `title` FROM `articles` ORDER BY `published` DESC")) {
			out += ", " + row.get("id") + " " + row.get("title");
		}
		return out.substring(2);
	}
}
