/*
 * Checks Record, a key-value map built from JSON or from alternating key and value arguments. Its
 * typed getters give empty, 0 or false for missing or empty values. It merges with another record
 * and encodes itself as a URL query or a SQL WHERE clause. It also formats dates and prefixes a
 * style. RecordSet is checked for set replacing its contents and merge appending rows.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	@Test
	public void convertsFeedAnswer() throws Exception {
		Record r = new Record(new JSONObject("{\"meta\":{\"ip\":\"1\",\"error\":null},\"documents\":[{\"id\":7},{\"id\":\"8\"}],\"n\":3}"));
		// Keys come back in the order the JSON text gives them.
		assertEquals(Arrays.asList("meta", "documents", "n"), Arrays.asList(r.keySet().toArray()));
		assertNull(r.getRecord("meta").getObject("error"));
		// The id written as the string "8" still reads as the int 8.
		assertEquals(8, r.getRecordSet("documents").get(1).getInt("id"));
		// A missing list key gives an empty set and a missing object key an empty record, not
		// null.
		assertTrue(r.getRecordSet("adverts").isEmpty());
		assertEquals("", r.getRecord("login").get("message"));
	}

	@Test
	public void readsMissingAndEmptyValues() {
		// Arguments alternate key and value, so this record holds seven keys.
		Record r = new Record("empty", "", "null", null, "n", "12", "t", "true", "one", 1, "zero", "0", "time", 5L);
		assertEquals("", r.get("null"));
		assertEquals("", r.get("missing"));
		assertEquals(0, r.getInt("missing") + r.getInt("empty") + r.getInt("null"));
		assertEquals(12, r.getInt("n"));
		assertEquals(5L, r.getLong("time"));
		assertTrue(r.getBool("t") && r.getBool("one"));
		// Here only "0" and a missing key read as false, while "true" and 1 read as true.
		assertFalse(r.getBool("zero") || r.getBool("missing"));
		assertTrue(r.isEmpty("empty") && r.isEmpty("null") && r.isEmpty("missing"));
		assertFalse(r.isEmpty("zero"));
	}

	@Test
	public void mergesAndEncodesPost() throws Exception {
		// The argument's values win in merge, so user becomes 5. A null value encodes as an empty
		// one, and text is percent-encoded in UTF-8 with spaces as plus signs.
		Record post = new Record("user", 0, "term", "a&b \u010d=").merge(new Record("user", 5, "x", null));
		assertEquals("user=5&term=a%26b+%C4%8D%3D&x=", post.toQuery());
	}

	@Test
	public void buildsWhereClause() {
		// Each pair becomes a backquoted column equal to a quoted value, the pairs are joined by
		// AND, and a single quote is doubled. A record with no pairs gives an empty string.
		assertEquals("`sgid_is` = '3' AND `term` = 'it''s'", new Record("sgid_is", 3, "term", "it's").toQueryDB());
		assertEquals("", new Record().toQueryDB());
	}

	@Test
	public void preparesForDisplay() {
		Record r = new Record("published", "2014-03-05 17:04:09", "ends", "", "text", "<p>x</p>");
		// formatDate rewrites the stored value too, so a later get returns the formatted text. hh
		// is the 12-hour clock, which turns 17 into 05.
		assertEquals("05. 03. 2014. | 05:04", r.formatDate("published", "dd. MM. yyyy. | hh:mm"));
		assertEquals("05. 03. 2014. | 05:04", r.get("published"));
		// An empty date stays empty; it is not parsed.
		assertEquals("", r.formatDate("ends", "dd. MM. yyyy."));
		r.setStyle("text", "body { margin: 0; }");
		assertEquals("<style>body { margin: 0; }</style><p>x</p>", r.get("text"));
	}

	@Test
	public void setReplacesAndMergeAppends() {
		RecordSet rs = new RecordSet(new Record("id", 1));
		RecordSet other = new RecordSet(new Record("id", 2));
		assertSame(other, rs.set(other));
		rs.merge(new RecordSet(new Record("id", 3)));
		assertEquals(2, rs.size());
		assertEquals(3, rs.get(1).getInt("id"));
		assertEquals(1, other.size());
	}
}
