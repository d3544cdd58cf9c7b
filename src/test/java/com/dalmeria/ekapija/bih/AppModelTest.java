/*
 * Checks how Article and Event turn list parameters into a filter for stored rows. prepareParams
 * keeps only the filled columns, and getWhere builds the SQL condition from what is left.
 */
package com.dalmeria.ekapija.bih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dalmeria.ekapija.bih.articles.Article;
import com.dalmeria.ekapija.bih.events.Event;
import com.dalmeria.studio.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppModelTest {

	@Test
	public void whereKeepsFilledColumnsAndPicksNewsAllSpecialTypesOrOne() {
		Application app = RuntimeEnvironment.getApplication();
		Article article = new Article(app);
		// "term", the empty type and offset 0 are dropped; only sgid_is 3 remains.
		assertEquals(new Record("sgid_is", 3), article.prepareParams(new Record("sgid_is", 3, "spectype_s", "", "term", "grain", "offset", 0)));
		assertEquals("`spectype_s` IS NULL", article.getWhere(new Record("sgid_is", 0, "spectype_s", "", "term", "")));
		assertEquals("`sgid_is` = '3' AND `spectype_s` IS NULL", article.getWhere(new Record("sgid_is", 3, "spectype_s", "")));
		// An empty type gives IS NULL, "*" gives NOT NULL and any other type is compared by value.
		// A zero sgid_is, number or string, drops out.
		assertEquals("`spectype_s` NOT NULL", article.getWhere(new Record("sgid_is", 0, "spectype_s", "*")));
		assertEquals("`spectype_s` = 'INTW'", article.getWhere(new Record("sgid_is", "0", "spectype_s", "INTW")));
		// When only zero, empty and term values are given, there is no condition at all: null.
		assertNull(new Event(app).getWhere(new Record("sgid_is", 0, "es", "", "term", "fair")));
		assertEquals("`es` = '2'", new Event(app).getWhere(new Record("sgid_is", 0, "es", 2)));
	}
}
