/*
 * A compound view that pairs a DatePicker and a TimePicker inside a ViewSwitcher, with two buttons
 * to flip between them, and keeps one Calendar in step with both pickers. The picker callbacks and
 * the updateDate/updateTime methods write to that Calendar, and callers read it back through get
 * or getDateTimeMillis. The nested builder and dialog place this view in a title-less dialog whose
 * 24-hour mode follows the system setting.
 */
package com.jalmetor.library.core.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.jalmetor.library.R;

import java.util.Calendar;

public class DateTimePicker extends RelativeLayout
		implements View.OnClickListener, DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private ViewSwitcher mViewSwitcher;
	/**
	 * Holds the chosen moment that get and getDateTimeMillis return.
	 */
	private Calendar mCalendar;

	public DateTimePicker(Context c) {
		this(c, null);
	}

	public DateTimePicker(Context c, AttributeSet attrs) {
		this(c, attrs, 0);
	}

	public DateTimePicker(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		LayoutInflater mInflater = ((LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// Attaching to this view makes the switcher and both buttons findable through
		// this.findViewById, while the date and time layouts are inflated detached so they can be
		// added to the switcher below.
		mInflater.inflate(R.layout.datetimepicker_main, this, true);

		LinearLayout mDateView = (LinearLayout) mInflater.inflate(
				R.layout.datetimepicker_date, null);
		LinearLayout mTimeView = (LinearLayout) mInflater.inflate(
				R.layout.datetimepicker_time, null);

		mCalendar = Calendar.getInstance();

		mViewSwitcher = (ViewSwitcher) findViewById(R.id.DateTimePickerVS);

		mDatePicker = (DatePicker) mDateView.findViewById(R.id.DatePicker);
		mDatePicker.init(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), this);

		mTimePicker = (TimePicker) mTimeView.findViewById(R.id.TimePicker);
		// mTimePicker must be assigned before this call, since updateTime uses it. The time starts
		// at 12:00 rather than the current time, and the call also zeroes the Calendar's seconds
		// and milliseconds.
		updateTime(12, 0);
		mTimePicker.setOnTimeChangedListener(this);

		((Button) findViewById(R.id.SwitchToTime)).setOnClickListener(this);
		((Button) findViewById(R.id.SwitchToDate)).setOnClickListener(this);

		// Date must be child 0 and time child 1, because onClick moves between them with
		// showPrevious and showNext.
		mViewSwitcher.addView(mDateView, 0);
		mViewSwitcher.addView(mTimeView, 1);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The new date is merged with the hour and minute currently shown by the time picker, and
		// seconds are left as they were.
		mCalendar.set(year, monthOfYear, dayOfMonth,
				mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		mCalendar.set(mDatePicker.getYear(), mDatePicker.getMonth(),
				mDatePicker.getDayOfMonth(), hourOfDay, minute);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.SwitchToDate) {
			// Disabling the pressed button and enabling the other stops a second press from
			// stepping the switcher again, so the visible child always matches the enabled button.
			v.setEnabled(false);
			findViewById(R.id.SwitchToTime).setEnabled(true);
			mViewSwitcher.showPrevious();
		} else if (id == R.id.SwitchToTime) {
			v.setEnabled(false);
			findViewById(R.id.SwitchToDate).setEnabled(true);
			mViewSwitcher.showNext();
		}
	}

	/**
	 * attr is a Calendar field constant such as Calendar.YEAR. Months are zero-based, so January
	 * reads as 0.
	 */
	public int get(int attr) {
		return mCalendar.get(attr);
	}

	/**
	 * Sets today's date at 12:00:00.000, the same state the constructor leaves.
	 */
	public void reset() {
		Calendar c = Calendar.getInstance();
		updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		updateTime(12, 0);
	}

	/**
	 * Get the current date/time in milliseconds
	 */
	public long getDateTimeMillis() {
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Set whether 24 hour view is used
	 * 
	 * @param is24HourView
	 */
	public void setIs24HourView(boolean is24HourView) {
		mTimePicker.setIs24HourView(is24HourView);
	}

	/**
	 * Get if currently using 24 hour view
	 */
	public boolean is24HourView() {
		return mTimePicker.is24HourView();
	}

	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
		// The three-argument set changes only the date fields, so the time of day already held is
		// kept.
		mCalendar.set(year, monthOfYear, dayOfMonth);
	}

	public void updateTime(int hourOfDay, int minute) {
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		// Zeroing seconds and milliseconds makes getDateTimeMillis fall on a whole minute, so 9:30
		// reads as 9:30:00.000.
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * The builder creates a single dialog up front and create returns that same instance, so the
	 * setters act on it directly.
	 */
	public static class DateTimePickerDialogBuilder {
		DateTimePickerDialog mDialog;
		Context mContext;

		public DateTimePickerDialogBuilder(Context c) {
			mContext = c;
			mDialog = new DateTimePickerDialog(mContext);
		}

		public DateTimePickerDialogBuilder setButtonListener(int which,
				OnClickListener onClickListener) {
			// A which of DialogInterface.BUTTON_POSITIVE picks the set button, and any other value
			// picks the cancel button.
			mDialog.getButton(which).setOnClickListener(onClickListener);
			return this;
		}

		/**
		 * The time is split into fields in the default time zone, and seconds are dropped, so
		 * 10:15:42.500 becomes 10:15:00.000.
		 */
		public void setTimeInMillis(long ms) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(ms);
			mDialog.mDateTimePicker.updateDate(c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			mDialog.mDateTimePicker.updateTime(c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE));
		}

		public DateTimePickerDialog create() {
			return mDialog;
		}

	}

	public static class DateTimePickerDialog extends Dialog {
		DateTimePicker mDateTimePicker;
		View mDateTimeDialogView;

		public DateTimePickerDialog(Context c) {
			super(c);
			mDateTimeDialogView = View.inflate(c,
					R.layout.dialog_datetimepicker, null);
			mDateTimePicker = (DateTimePicker) mDateTimeDialogView
					.findViewById(R.id.DateTimePicker);
			String s = Settings.System.getString(c.getContentResolver(),
					Settings.System.TIME_12_24);
			// A null setting or "12" gives a 12-hour view, and any other value gives a 24-hour
			// view.
			boolean is24h = !(s == null || s.equals("12"));
			((Button) mDateTimeDialogView.findViewById(R.id.ResetDateTime))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDateTimePicker.reset();
						}
					});
			mDateTimePicker.setIs24HourView(is24h);
			// The window feature has to be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(mDateTimeDialogView);
		}

		public View getButton(int buttonId) {
			return mDateTimeDialogView.findViewById(buttonId == DialogInterface.BUTTON_POSITIVE ? R.id.SetDateTime
					: R.id.CancelDialog);
		}

		public long getTimeInMillis() {
			return mDateTimePicker.getDateTimeMillis();
		}

		public void clearFocus() {
			mDateTimePicker.clearFocus();
		}
	}
}
