/*
 * Shows Android date, time or combined date-and-time dialogs that take their starting value from a
 * TextView and write the picked value back into it. Each show method parses the view's current
 * text with the requested pattern and the current locale. If the text does not parse, the dialog
 * starts from the Calendar captured when the picker was built. The picked fields are joined into a
 * plain string and passed to Record.formatDateCustom, together with a fixed source pattern and the
 * caller's pattern, to produce the text for the view. Call setLocale before a show method for it
 * to affect parsing and output.
 */
package com.dalmeria.studio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.studio.data.Record;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DalmeriaPicker {

    Activity mContext;
    DatePicker mDatePicker;
    TimePicker mTimePicker;
    private int mHour_date_time;
    private int mMinute_date_time;
    private String mAMPM;
    private int mYear = 0;
    private int mMonth = 0;
    private int mDay = 0;
    private int mYear_date_time = 0;
    private int mMonth_date_time = 0;
    private int mDay_date_time = 0;

    /**
     * Created once in the field initializer, so the fallback "current" date and time is the moment
     * this picker was constructed, not the moment a dialog opens.
     */
    final Calendar c = Calendar.getInstance();
    private int mHour;
    private int mMinute;
    private String mTargetElementText;
    SimpleDateFormat dateFormat;
    Date date;
    private String mDatePickerFormat;
    private String mTimePickerFormat;
    /**
     * Used both to parse the view's existing text and as the locale handed to formatDateCustom, so
     * one setting governs input and output.
     */
    Locale locale = Locale.US;

	/**
	 * The DEFAULT_* patterns and TIME_FORMAT serve the no-argument show methods as both parse and
	 * output patterns. DATE_FORMAT, TIME_FORMAT_SHORT and DATE_TIME_FORMAT describe the plain
	 * strings the listeners build.
	 */
	protected static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";// pickerType:
																					// datetime
	protected static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";// pickerType:
																		// date
	protected static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";// pickerType:
																	// time:
	protected static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	protected static final String DATE_FORMAT = "dd-MM-yyyy";
	protected static final String TIME_FORMAT = "hh:mm a";
	protected static final String TIME_FORMAT_SHORT = "HH:mm";

    private final TextView mTargetElement;

    // the callback received when the user "sets" the Date in the dialog
    private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
        public void onDateSet(DatePicker view, int selectedYear,
                    int selectedMonth, int selectedDay) {
            mYear = selectedYear;
            mMonth = selectedMonth;
            mDay = selectedDay;
            // set selected date into textview
            Record rec = new Record("time", mDay + "-"
                    + (mMonth + 1) + "-" + mYear + " ");
            rec.formatDateCustom("time", DATE_FORMAT,
                    mDatePickerFormat, locale);
            // The shown text is read back from the record's "time" entry, not taken from
            // formatDateCustom's return value.
            mTargetElement.setText(rec.get("time"));
        }
    };

	private final TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mHour = hourOfDay;
            mMinute = minute;
            // Hour and minute are not zero-padded: 9 and 5 give "9:5 ", which is then read with
            // the HH:mm source pattern.
            Record rec = new Record("time",
                    mHour + ":" + mMinute
                            + " ");
            mTargetElement.setText(rec.formatDateCustom("time",
                    TIME_FORMAT_SHORT, mTimePickerFormat,
                    locale));
        }
    };

    public DalmeriaPicker(Activity context, TextView targetElement) {
        this.mContext = context;
        this.mTargetElement = targetElement;
    }

	// Default Format: yyyy-MM-dd
    public void showDatePicker() {
		showDatePicker(DEFAULT_DATE_FORMAT);
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

	// Custom Locale Date Format

    public void showDatePicker(String format) {

        // The text must match format exactly under the current locale. Empty or mismatched text
        // throws ParseException and falls through to the constructor-time date.
        mTargetElementText = mTargetElement.getText().toString();
        mDatePicker = new DatePicker(mContext);
        mDatePickerFormat = format;
        dateFormat = new SimpleDateFormat(format, locale);

        //Use if Saved date (input date) available in textview
        try {
            date = dateFormat.parse(mTargetElementText);
            // Date.getYear counts years from 1900, so a value of 100 becomes 2000. getMonth is
            // zero-based, which is the form DatePickerDialog expects.
            mYear = date.getYear() + 1900;
            mMonth = date.getMonth();
            mDay = date.getDate();
            // Display the dialog
            DatePickerDialog dialog = new DatePickerDialog(mContext,
                    datePickerListener,
                    mYear, mMonth, mDay);
            dialog.show();
        } catch (ParseException ex) {
            // Else use current date
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            // Display the dialog
            DatePickerDialog dialog = new DatePickerDialog(mContext,
                    datePickerListener,
                    mYear, mMonth, mDay);
            dialog.show();
        }
    }

	public void showTimePicker() {
		// The default pattern "hh:mm a" is used both to read the view's text and to format the
		// result.
		showTimePicker(TIME_FORMAT);
    }

	// Custom Locale Time Format

    public void showTimePicker(String format) {

        mTargetElementText = mTargetElement.getText().toString();
        mTimePicker = new TimePicker(mContext);
        mTimePickerFormat = format;
        dateFormat = new SimpleDateFormat(format, locale);

        //Use if Saved time (input date) available in textview
        try {
            date = dateFormat.parse(mTargetElementText);
            // getHours returns 0 to 23, the range the 24-hour dialog opened below takes directly.
            mHour = date.getHours();
            mMinute = date.getMinutes();
            // Display the dialog

            TimePickerDialog dialog = new TimePickerDialog(mContext,
                    timePickerListener, mHour, mMinute, true);
            dialog.show();
        } catch (ParseException ex) {
            // Else use current time
            mHour = c.get(Calendar.HOUR_OF_DAY);
            mMinute = c.get(Calendar.MINUTE);
            mTimePicker.setCurrentHour(mHour);
            mTimePicker.setCurrentMinute(mMinute);
            TimePickerDialog dialog = new TimePickerDialog(mContext,
                    timePickerListener, mHour, mMinute, true);
            dialog.show();
        }
    }

	public void showDateTimePicker() {
		showDateTimePicker(DEFAULT_DATE_TIME_FORMAT);
    }

	// Custom Locale Date Time format

    public void showDateTimePicker(final String format) {
        mTargetElementText = mTargetElement.getText().toString();
        dateFormat = new SimpleDateFormat(format, locale);
        // No single platform dialog picks both date and time, so the two picker views are stacked
        // in a vertical layout inside an AlertDialog.
        mDatePicker = new DatePicker(mContext);
        mTimePicker = new TimePicker(mContext);
        mTimePicker.setIs24HourView(true);

        //Use if Saved time (input date) available in textview
        try {
            date = dateFormat.parse(mTargetElementText);
            mYear_date_time = date.getYear() + 1900;
            mMonth_date_time = date.getMonth();
            mDay_date_time = date.getDate();
            // Initialised without a change listener, so nothing is written until the Set button
            // reads both pickers.
            mDatePicker.init(mYear_date_time, mMonth_date_time, mDay_date_time, null);
            mTimePicker.setCurrentHour(date.getHours());
            mTimePicker.setCurrentMinute(date.getMinutes());
        } catch (ParseException ex) {
            // Else use current time
            mYear_date_time = c.get(Calendar.YEAR);
            mMonth_date_time = c.get(Calendar.MONTH);
            mDay_date_time = c.get(Calendar.DAY_OF_MONTH);
            mHour_date_time = c.get(Calendar.HOUR_OF_DAY);
            mMinute_date_time = c.get(Calendar.MINUTE);
            mDatePicker.init(mYear_date_time, mMonth_date_time, mDay_date_time, null);
            mTimePicker.setCurrentHour(mHour_date_time);
            mTimePicker.setCurrentMinute(mMinute_date_time);

        }

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mDatePicker);
        layout.addView(mTimePicker);
        AlertDialog.Builder dateTime = new AlertDialog.Builder(
                mContext);
        dateTime.setView(layout);
        dateTime.setTitle("Set Date and Time");
        dateTime.setPositiveButton("Set", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whoop) {
                mYear_date_time = mDatePicker.getYear();
                // After Set, mMonth_date_time holds a 1-based month, while the opening path above
                // stores it zero-based; getters called at different times see different
                // conventions.
                mMonth_date_time = mDatePicker.getMonth() + 1;
                mDay_date_time = mDatePicker.getDayOfMonth();
                mHour_date_time = mTimePicker.getCurrentHour();
                mMinute_date_time = mTimePicker.getCurrentMinute();
                // For month 3, day 7 and time 14:05, the string has the shape "yyyy-3-7 14:5 ".
                // DATE_TIME_FORMAT is the pattern used to read it before conversion to the
                // caller's format.
                Record dateTimeRecord = new Record("time", mYear_date_time
                        + "-" + mMonth_date_time + "-" + mDay_date_time
                        + " " + mHour_date_time + ":" + mMinute_date_time
                        + " ");
                mTargetElement.setText(dateTimeRecord.formatDateCustom("time", DATE_TIME_FORMAT,
                        format, locale));
            }
        });

        // Clear empties the view, so the next show call fails to parse and opens at the
        // constructor-time date and time.
        dateTime.setNegativeButton("Clear", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whoop) {
                mTargetElement.setText("");
            }
        });

        dateTime.show();
    }

    /**
     * Returns the year the combined dialog last opened at, or the year picked with Set, or the
     * value from the setter, whichever happened last. It is zero before any of these.
     */
    public int getYear_date_time() {
        return mYear_date_time;
    }

    /**
     * The next showDateTimePicker replaces this year with the one it opens at (the view's text, or
     * the current year).
     */
    public void setYear_date_time(int mYear_date_time) {
        this.mYear_date_time = mYear_date_time;
    }
}
