/*
 * Exercises the view widgets on a live development activity under Robolectric: the calendar
 * dialog, the date and time pickers, the scroll text picker and the locking horizontal pager.
 * Touches are sent as raw MotionEvents. The main looper is idled after each step, so posted layout
 * passes and dialog callbacks run before the assertions read views, toasts and dialogs.
 */
package com.dalmeria.studio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.studio.DevelopmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The framework's view widgets, called from an activity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * A fresh activity for each test, because JUnit creates a new instance of the class for each
	 * test method.
	 */
	private final Activity mActivity = Robolectric.buildActivity(DevelopmentActivity.class).setup().get();

	/**
	 * Down time and event time are both now, which suits a tap. A drag with timed steps builds its
	 * own events, as the pager test does.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Clicks a button of the newest dialog and idles the looper, so the click handler runs before
	 * the caller checks the result.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The calendar's content holds a column whose first child is the header and whose second child
	 * is the day grid.
	 */
	private static GridView grid(CalendarDialog calendar) {
		return (GridView) ((ViewGroup) ((ViewGroup) calendar.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	/**
	 * Reads every cell's text through the adapter, without laying the grid out.
	 */
	private List<String> month(int year, int month) {
		GridView grid = grid(new CalendarDialog(mActivity, "dd.MM.yyyy.", year, month));
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			days.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
		}
		return days;
	}

	@Test
	public void calendarPicksADay() {
		CalendarDialog calendar = new CalendarDialog(mActivity, "dd.MM.yyyy.", 2026, 3);
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = grid(calendar);
		// Cells count from 0 with Monday first, so with day 1 in cell 6, day 12 sits in cell 6 +
		// 11 = 17.
		View cell = grid.getChildAt(6 + 11); // 1 March 2026 is a Sunday, the seventh cell
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		touch(grid, MotionEvent.ACTION_DOWN, x, y);
		touch(grid, MotionEvent.ACTION_UP, x, y);
		// Picking a day toasts it in the dialog's pattern and dismisses the dialog.
		assertEquals("12.03.2026.", ShadowToast.getTextOfLatestToast());
		assertFalse(calendar.isShowing());
	}

	@Test
	public void calendarLaysOutMondayFirstWeeks() {
		List<String> march = month(2026, 3); // from a Sunday, six rows
		// Six weeks of seven cells: day 1 is in cell 6, and the 31 days end at cell 6 + 30 = 36.
		assertEquals(42, march.size());
		assertEquals("[, , , , , , 1, 2]", march.subList(0, 8).toString());
		assertEquals("31", march.get(36));
		List<String> february = month(2026, 2); // 28 days from a Sunday
		// Day 28 lands in cell 6 + 27 = 33, so five rows of 35 cells are used and cell 34 is
		// blank.
		assertEquals(35, february.size());
		assertEquals("[28, ]", february.subList(33, 35).toString());
		List<String> june = month(2026, 6); // from a Monday
		assertEquals(35, june.size());
		// A month that starts on a Monday has no leading blank cells.
		assertEquals("1", june.get(0));
	}

	@Test
	public void pickerDialogsWriteTheirFormats() {
		TextView target = new TextView(mActivity);
		DalmeriaPicker picker = new DalmeriaPicker(mActivity, target);
		picker.showDatePicker();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 2, 15);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2026-03-15", target.getText().toString());
		picker.showDatePicker(); // opens at the date the text holds
		// Day 15 shows that the picker parsed the text it wrote before.
		assertEquals(15, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
		picker.showDatePicker("dd.MM.yyyy.");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 0, 5);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("05.01.2026.", target.getText().toString());

		picker.showTimePicker();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(21, 5);
		press(AlertDialog.BUTTON_POSITIVE);
		// The plain time picker writes a 12-hour time with AM or PM, so 21:05 becomes 09:05 PM.
		assertEquals("09:05 PM", target.getText().toString());

		picker.showDateTimePicker("dd.MM.yyyy. HH:mm");
		// The date-time dialog exposes its two pickers, which the test sets directly; month 11 is
		// the twelfth.
		picker.mDatePicker.updateDate(2026, 11, 31);
		picker.mTimePicker.setCurrentHour(23);
		picker.mTimePicker.setCurrentMinute(59);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("31.12.2026. 23:59", target.getText().toString());
		picker.showDateTimePicker("dd.MM.yyyy. HH:mm");
		press(AlertDialog.BUTTON_NEGATIVE);
		// The negative button clears the target; it does not keep the earlier value.
		assertEquals("", target.getText().toString());
	}

	@Test
	public void scrollTextPickerSelectsByDragging() {
		final String[] changed = { null };
		// The listener and getSelectedOption report values from the first array.
		ScrollTextPicker picker = new ScrollTextPicker(mActivity).setResources(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" }, null);
		picker.setOnChangeListener(new ScrollTextPicker.OnChangeListener() {
			@Override
			public void onChange(String option) {
				changed[0] = option;
			}
		});
		mActivity.setContentView(picker);
		shadowOf(Looper.getMainLooper()).idle();
		View wheel = picker.getChildAt(0);
		wheel.draw(new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888))); // as the screen would
		// The wheel is taken as three options tall, so option is one option's height in pixels.
		float option = wheel.getHeight() / 3;
		touch(wheel, MotionEvent.ACTION_DOWN, 10, 2 * option);
		touch(wheel, MotionEvent.ACTION_MOVE, 10, 0.9f * option); // up by a little over one option
		touch(wheel, MotionEvent.ACTION_UP, 10, 0.9f * option);
		// A drag up by about one option's height selects b and calls the listener with it.
		assertEquals("b", changed[0]);
		assertEquals("b", picker.getSelectedOption());
	}

	@Test
	public void calendarHeaderTurnsMonthsAndYears() {
		CalendarDialog calendar = new CalendarDialog(mActivity, "dd.MM.yyyy.", 2026, 3);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup header = (ViewGroup) ((ViewGroup) grid(calendar).getParent()).getChildAt(0);
		touch(header, MotionEvent.ACTION_DOWN, 10, header.getHeight() / 2f); // the previous arrow, at the left
		touch(header, MotionEvent.ACTION_UP, 10, header.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		header.findViewsWithText(found, "2026", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick(); // the year opens the year list
		// findViewsWithText appends to the list, so the 2024 entry lands at index 1, after the
		// header's year view at index 0.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "2024", View.FIND_VIEWS_WITH_TEXT);
		found.get(1).performClick();
		// After one step back and a year choice, the header shows the previous month with the new
		// year; found.get(0) is the header's own year view.
		assertEquals("February 2024", ((TextView) header.getChildAt(1)).getText() + " " + ((TextView) found.get(0)).getText());
	}

	@Test
	public void dateTimePickerKeepsAfternoonsAndReadsTheShownYear() {
		TextView target = new TextView(mActivity);
		DalmeriaPicker picker = new DalmeriaPicker(mActivity, target);
		picker.showDateTimePicker();
		picker.mDatePicker.updateDate(2026, 4, 20);
		picker.mTimePicker.setCurrentHour(15);
		picker.mTimePicker.setCurrentMinute(30);
		press(AlertDialog.BUTTON_POSITIVE);
		// Without a pattern, the date-time picker writes a 24-hour time with seconds, so 15:30
		// stays in the afternoon.
		assertEquals("2026-05-20 15:30:00", target.getText().toString());
		target.setText("2030-01-10 08:00:00");
		picker.showDateTimePicker();
		// Reopening reads the year from the target's text, not from the last choice made.
		assertEquals(2030, picker.mDatePicker.getYear());
	}

	/** A pager of one page that its end listener grows to three, set up before the first measure. */
	private LockingHorizontalScrollView pager() {
		LockingHorizontalScrollView pager = new LockingHorizontalScrollView(mActivity);
		WideLinearLayout wide = new WideLinearLayout(mActivity, null);
		wide.addView(new LinearLayout(mActivity));
		pager.addView(wide);
		pager.sizeOfscrolls = 3;
		pager.afterPrescrolls = 2; // these reach the last page: the end preloader goes at once
		pager.setEndListener(new LockingHorizontalScrollView.EndListener() {
			public View setPrevPreloader() { return null; }
			public View setNextPreloader() { return new TextView(mActivity); }
			public View setNewView(Integer position, Integer move) { return new TextView(mActivity); }
		});
		mActivity.setContentView(pager);
		// idleFor also runs tasks posted with a delay of up to a second, which idle alone would
		// leave queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return pager;
	}

	@Test
	public void pagerSnapsToTheDraggedPageAndKeepsIt() {
		LockingHorizontalScrollView pager = pager();
		assertEquals(3, pager.wide.getChildCount());
		long t = SystemClock.uptimeMillis();
		float[] xs = { 200, 170, 140, 110, 110, 110 }; // a third of a page forward, held still before the finger lifts
		// Each value is an event's offset in ms from the down time. The long rest before the lift
		// leaves the last moves with no speed.
		long[] ms = { 0, 50, 100, 150, 1900, 2000 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xs.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + ms[i], action, xs[i], 100, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Called by hand to let the scroller finish settling, as a draw pass would.
		pager.computeScroll();
		assertEquals(1, pager.getPosition());
		// A new layout pass must not reset the page, so the position is checked again after it.
		pager.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getPosition());
	}

	@Test
	public void pagerDotsAndStepsStayWithinItsPages() {
		LockingHorizontalScrollView pager = pager();
		// The id 1 matches the id passed to setDotedLayout below.
		pager.getElementAt(0).setId(1); // the first page holds the dots
		pager.setDotedLayout(mActivity, 1, android.R.drawable.presence_online, android.R.drawable.presence_invisible, 0);
		pager.setView(new TextView(mActivity)); // a fourth page, without a dot
		shadowOf(Looper.getMainLooper()).idle();
		// With the added page the pager holds four pages, indexed 0 to 3.
		pager.setPosition(3);
		assertEquals(3, pager.getPosition());
		final List<Integer> pages = new ArrayList<Integer>();
		pager.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
			public void onChange(LockingHorizontalScrollView scrollView, Integer page, Integer move) {
				pages.add(page);
			}
		});
		pager.scrollRight(); // already on the last page
		// Stepping right from the last page neither moves the pager nor calls the listener.
		assertTrue(pages.isEmpty());
	}
}
