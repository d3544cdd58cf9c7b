/*
 * Robolectric tests of two AppActivity helpers, run on a set-up CompaniesActivity. appendInfoItem
 * adds a key and value row to a parent and can make the value a web link. removePanel drops a tab
 * together with its panel.
 */
package com.dalmeria.ekapija.bih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.companies.CompaniesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The details screens' info items and panels (AppActivity.appendInfoItem, removePanel). */
@RunWith(RobolectricTestRunner.class)
public class AppActivityDetailsTest {

	@Test
	public void appendInfoItemLeavesOutEmptyValuesAndOpensWebAddresses() {
		CompaniesActivity activity = Robolectric.buildActivity(CompaniesActivity.class).setup().get();
		LinearLayout parent = new LinearLayout(activity);
		// With the last flag true, a null, blank, "0" or " () " value counts as empty: the call
		// returns null and adds no row.
		for (String empty : new String[] { null, " ", "0", " () " }) {
			assertNull(activity.appendInfoItem(parent, "Fax", empty, true));
		}
		assertEquals(0, parent.getChildCount());

		// With the flag false, even "0" is shown, and the value gets no click listener.
		View plain = activity.appendInfoItem(parent, "Count", "0", false);
		assertEquals("Count", ((TextView) plain.findViewById(R.id.txt_key)).getText().toString());
		assertFalse(plain.findViewById(R.id.txt_value).hasOnClickListeners());

		TextView web = activity.appendInfoItem(parent, "Website", "www.example.example", true).findViewById(R.id.txt_value);
		assertEquals("Website:", ((TextView) ((View) web.getParent()).findViewById(R.id.txt_key)).getText().toString());
		assertTrue((web.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		web.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.example.example", opened.getDataString());
		// Two rows: the plain one and the web one, since the empty values added none.
		assertEquals(2, parent.getChildCount());
	}

	@Test
	public void removePanelKeepsTabsAndPanelsInStep() {
		CompaniesActivity activity = Robolectric.buildActivity(CompaniesActivity.class).setup().get();
		activity.setContentView(R.layout.companies__details_frag);
		ViewGroup tabs = activity.findViewById(R.id.tabs), panels = activity.findViewById(R.id.panelsWrapper);
		View news = panels.getChildAt(2);
		// The tab at index 2 is removed, and the panel that stood at wrapper index 2 moves to
		// index 1.
		activity.removePanel(2);
		assertEquals(4, tabs.getChildCount());
		assertEquals(activity.getString(R.string.news), ((TextView) tabs.getChildAt(2)).getText().toString());
		assertEquals(news, panels.getChildAt(1));
		// A second removal at the same index leaves one panel and clears all the tabs.
		activity.removePanel(2);
		assertEquals(1, panels.getChildCount());
		assertEquals(0, tabs.getChildCount());
	}

	@Test
	public void appendInfoItemOpensSecureWebAddressesAsGiven() {
		CompaniesActivity activity = Robolectric.buildActivity(CompaniesActivity.class).setup().get();
		activity.appendInfoItem(new LinearLayout(activity), "Website", "https://www.example.example", true).findViewById(R.id.txt_value).performClick();
		// An address that already has a scheme is opened unchanged.
		assertEquals("https://www.example.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
