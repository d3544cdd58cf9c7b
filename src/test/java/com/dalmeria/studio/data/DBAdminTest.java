/*
 * Drives the database admin screens under Robolectric, starting from the development activity.
 * Each screen is built from the intent the previous one started, so the test walks from the tables
 * list to the rows table, the row editor and back. It reads results from view texts and table
 * cells. It deletes a row, edits and saves a field, and finds that field through the options menu.
 * It then clears every table and checks the counts the tables list shows.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.studio.DevelopmentActivityTest;
import com.dalmeria.studio.Global;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The database admin, opened from the development screen. */
@RunWith(RobolectricTestRunner.class)
public class DBAdminTest {

	/**
	 * Puts the global log level back to null after each test, because it is set through a static
	 * call and would otherwise carry into the next test.
	 */
	@After
	public void reset() {
		Global.setLogLevel(null);
	}

	/**
	 * Builds and sets up a DBAdmin from the intent the given activity started last. Call it only
	 * right after the click, delete, save or menu action that navigates; otherwise there is no
	 * such intent.
	 */
	private static Activity next(Activity from) {
		return Robolectric.buildActivity(DBAdmin.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static List<String> texts(Activity activity) {
		return AppDriver.texts(activity.getWindow().getDecorView());
	}

	/**
	 * Follows first children down from the content view until it meets a TableLayout. A layout
	 * that puts the table anywhere but on that first-child path fails with a cast error.
	 */
	private static TableLayout table(Activity activity) {
		View view = activity.findViewById(android.R.id.content);
		while (!(view instanceof TableLayout)) view = ((ViewGroup) view).getChildAt(0);
		return (TableLayout) view;
	}

	/**
	 * Row 0 is the header, so data rows start at 1, and column 0 is the delete cell.
	 */
	private static TextView cell(Activity activity, int row, int column) {
		return (TextView) ((ViewGroup) table(activity).getChildAt(row)).getChildAt(column);
	}

	/**
	 * Reads the count from an entry such as "articles (12)": every non-digit is stripped and the
	 * rest is parsed, giving 12. A table with no entry gives -1.
	 */
	private static int count(Activity tables, String table) {
		for (String text : texts(tables)) if (text.startsWith(table + " (")) return Integer.parseInt(text.replaceAll("\\D", ""));
		return -1;
	}

	/**
	 * Fills a fresh menu through the activity's own onCreateOptionsMenu, then selects the item at
	 * that index as a tap would.
	 */
	private static void menu(Activity activity, int item) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(item));
	}

	@Test
	public void tablesRowsAndFields() throws Exception {
		Activity development = DevelopmentActivityTest.development();
		DevelopmentActivityTest.click(development, "DbAdmin");
		Activity tables = next(development);
		int articles = count(tables, "articles");
		// The data must hold at least two articles, so that one is left after the delete below.
		assertTrue(articles > 1 && count(tables, "events") > 0 && count(tables, "tenders") > 0);

		DevelopmentActivityTest.click(tables, "articles (" + articles + ")");
		Activity rows = next(tables);
		assertEquals(articles + 1, table(rows).getChildCount()); // the header, then one row each
		cell(rows, 1, 0).performClick(); // the first row's delete cell
		assertEquals("Successuful deleted!", ShadowToast.getTextOfLatestToast());
		// The delete starts a fresh rows screen, and only that new screen shows the lower count.
		rows = next(rows);
		assertEquals(articles, table(rows).getChildCount());

		// The title's column index comes from where its padded header text sits among the screen's
		// texts, shifted by one.
		int title = 1 + texts(rows).indexOf("title    ");
		cell(rows, 1, title).performClick();
		Activity editor = next(rows);
		// The field is the second child of the SAVE button's grandparent, so this lookup depends
		// on the editor keeping that layout.
		EditText field = (EditText) ((ViewGroup) editor.findViewById(100).getParent().getParent()).getChildAt(1);
		field.setText("Edited title");
		editor.findViewById(100).performClick(); // SAVE
		editor.findViewById(102).performClick(); // BACK
		rows = next(editor);
		// Cells are padded with spaces, so the saved title is compared together with its padding.
		assertEquals("Edited title        ", cell(rows, 1, title).getText().toString());
		cell(rows, 1, title).performClick();
		editor = next(rows);
		editor.onBackPressed(); // the back key returns to the table too
		rows = next(editor);
		assertEquals(articles, table(rows).getChildCount());

		menu(rows, 0); // Find
		Dialog find = ShadowDialog.getLatestDialog();
		// The find dialog's form holds the search field first and the button that runs the search
		// second.
		ViewGroup form = (ViewGroup) ((ViewGroup) find.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("Edited");
		form.getChildAt(1).performClick();
		// A matching cell is marked by its background colour; it is not filtered out.
		assertEquals(Color.parseColor("#FFB280"), ((ColorDrawable) cell(rows, 1, title).getBackground()).getColor());

		menu(rows, 2); // Clear all tables
		// Clearing all tables finishes the rows screen. The tables list is therefore reopened from
		// the development screen to read fresh counts.
		assertTrue(rows.isFinishing());
		DevelopmentActivityTest.click(development, "DbAdmin");
		tables = next(development);
		assertEquals(0, count(tables, "articles"));
		assertEquals(0, count(tables, "events"));
	}
}
