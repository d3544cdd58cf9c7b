package com.dalmeria.studio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.TextView;

import com.dalmeria.studio.DevelopmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The framework's view widgets, called from an activity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Activity mActivity = Robolectric.buildActivity(DevelopmentActivity.class).setup().get();

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GridView grid(CalendarDialog calendar) {
		return (GridView) ((ViewGroup) ((ViewGroup) calendar.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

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
		View cell = grid.getChildAt(6 + 11); // 1 March 2026 is a Sunday, the seventh cell
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		touch(grid, MotionEvent.ACTION_DOWN, x, y);
		touch(grid, MotionEvent.ACTION_UP, x, y);
		assertEquals("12.03.2026.", ShadowToast.getTextOfLatestToast());
		assertFalse(calendar.isShowing());
	}

	@Test
	public void calendarLaysOutMondayFirstWeeks() {
		List<String> march = month(2026, 3); // from a Sunday, six rows
		assertEquals(42, march.size());
		assertEquals("[, , , , , , 1, 2]", march.subList(0, 8).toString());
		assertEquals("31", march.get(36));
		List<String> february = month(2026, 2); // 28 days from a Sunday
		assertEquals(35, february.size());
		assertEquals("[28, ]", february.subList(33, 35).toString());
		List<String> june = month(2026, 6); // from a Monday
		assertEquals(35, june.size());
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
		assertEquals(15, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
		picker.showDatePicker("dd.MM.yyyy.");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 0, 5);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("05.01.2026.", target.getText().toString());

		picker.showTimePicker();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(21, 5);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("09:05 PM", target.getText().toString());

		picker.showDateTimePicker("dd.MM.yyyy. HH:mm");
		picker.mDatePicker.updateDate(2026, 11, 31);
		picker.mTimePicker.setCurrentHour(23);
		picker.mTimePicker.setCurrentMinute(59);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("31.12.2026. 23:59", target.getText().toString());
		picker.showDateTimePicker("dd.MM.yyyy. HH:mm");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", target.getText().toString());
	}

	@Test
	public void scrollTextPickerSelectsByDragging() {
		final String[] changed = { null };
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
		float option = wheel.getHeight() / 3;
		touch(wheel, MotionEvent.ACTION_DOWN, 10, 2 * option);
		touch(wheel, MotionEvent.ACTION_MOVE, 10, 0.9f * option); // up by a little over one option
		touch(wheel, MotionEvent.ACTION_UP, 10, 0.9f * option);
		assertEquals("b", changed[0]);
		assertEquals("b", picker.getSelectedOption());
	}
}
