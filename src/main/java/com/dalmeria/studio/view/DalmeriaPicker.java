/*
 * Shows date, time or combined date-and-time dialogs for one TextView and writes the chosen value
 * back into it in a format the caller picks. Each show method reads the view's current text and
 * parses it with that format. If parsing fails, for example on empty text, the dialog opens at the
 * moment held in the Calendar taken when this object was built. When a value is chosen, the
 * listeners build a plain numeric string, hand it to Record.formatDateCustom with the caller's
 * format, and set the result as the view's text. The format fields that the listeners read are set
 * by the show methods.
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

	// Date and time
	public static final String DATE_FORMAT = "dd-MM-yyyy";
	/**
	 * Twelve-hour clock with an am/pm marker; showTimePicker() uses it when no format is given.
	 */
	public static final String TIME_FORMAT = "hh:mm a";
	public static final String TIME_FORMAT_SHORT = "HH:mm";
	public static final String DEFAULT_TIME_FORMAT = "hh:mm:ss";

	/**
	 * Same field order as the string the date-time Set button builds, so that string is formatted
	 * with this pattern as its source.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	/**
	 * HH is the 24-hour hour, so an afternoon time reads back as written.
	 */
	public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Date and time from the last parse, fallback or dialog pick; months are zero-based here, as
	 * in Calendar and DatePickerDialog.
	 */
	private int mYear = 0,
			mMonth = 0, mDay = 0,
			mHour, mMinute;
	
	/**
	 * Only the date-time dialog uses these. mMonth_date_time is zero-based after a parse or
	 * fallback but one-based after Set.
	 */
	private int mYear_date_time = 0,
			mMonth_date_time = 0, mDay_date_time = 0, 
			mHour_date_time = 0, mMinute_date_time = 0;

	private String mDatePickerFormat,
			mTimePickerFormat;

	Activity mContext;
	/**
	 * Never updated after construction, so the fallback "now" is when this picker was created.
	 */
	final Calendar c = Calendar.getInstance();
	DatePicker mDatePicker;
	TimePicker mTimePicker;
	private final TextView mTargetElement;
	private String mTargetElementText;
	SimpleDateFormat dateFormat;
	Date date;
	
	/**
	 * Every parse and format here uses this locale. Call setLocale before a show method for it to
	 * affect parsing.
	 */
	Locale locale = Locale.US;

	public DalmeriaPicker(Activity context, TextView _textView) 
	{
		mContext = context;
		mTargetElement = _textView;
	}

	private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker _datePicker, int selectedYear,
				int selectedMonth, int selectedDay) {
			mYear = selectedYear;
			mMonth = selectedMonth;
			mDay = selectedDay;
			
			// One is added because the picker's month is zero-based: March arrives as 2 and is
			// written as 3.
			Record record = new Record("time", ( mDay + "-" + (mMonth + 1) + "-" + mYear + " ") );
			// The formatted value is read back from the record under the same "time" key.
			record.formatDateCustom("time", DATE_FORMAT, mDatePickerFormat, locale);

			mTargetElement.setText( record.get("time") );
		}
	};

	private final TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker _timePicker, final int hourOfDay,
				final int minute) {

			mHour = hourOfDay;
			mMinute = minute;
			
			// Hour and minute are not zero-padded; 9:05 builds "9:5 ".
			Record record = new Record("time", ( mHour + ":" + mMinute + " ") );
			mTargetElement.setText(record.formatDateCustom("time", TIME_FORMAT_SHORT, mTimePickerFormat, locale));

		}
	};

	
	/**
	 * Default date picker format
	 */
	public void showDatePicker() {
		showDatePicker(DEFAULT_DATE_FORMAT);
	}
	
	public void setLocale(Locale _locale){
		locale = _locale;
	}

	/**
	 * Date picker format options:
	 * 
	 * y - year
	 * M - month numeric
	 * MMM - month text
	 * d - day
	 * E - week day
	 * 
	 * @param _format
	 * 	String
	 */
	public void showDatePicker(String _format) {
		// Kept as the parse source, so the dialog opens on the date already shown.
		mTargetElementText = mTargetElement.getText().toString();
		mDatePicker = new DatePicker(mContext);
		DatePickerDialog dpickerdialog;

		mDatePickerFormat = _format;

		try {
			date = new SimpleDateFormat(_format, locale).parse(mTargetElementText);
			// A Date's year counts from 1900, so 1900 is added back. Its month stays zero-based,
			// which matches what the dialog expects.
			mYear = date.getYear() + 1900;
			mMonth = date.getMonth();
			mDay = date.getDate();

			dpickerdialog = new DatePickerDialog(mContext, datePickerListener,
					mYear, mMonth, mDay);

		} catch (ParseException e) {

			// On a parse failure, such as empty text or text in another format, the dialog opens
			// on the creation-time date.
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

			dpickerdialog = new DatePickerDialog(mContext, datePickerListener,
					mYear, mMonth, mDay);

		}
		dpickerdialog.show();
	}

	/**
	 * Default time picker format
	 */
	public void showTimePicker() {
		showTimePicker(TIME_FORMAT);
	}

	/**
	 * Time picker format options:
	 * 
	 * h - hour 12
	 * H - hour 24
	 * m - minute
	 * s - second
	 * a - am/pm
	 * 
	 * @param _format
	 * 	String
	 */
	public void showTimePicker(String _format) {

		mTargetElementText = mTargetElement.getText().toString();
		mTimePicker = new TimePicker(mContext);
		TimePickerDialog tpickerdialog;
		mTimePickerFormat = _format;
		dateFormat = new SimpleDateFormat(_format, locale);

		try {
			date = dateFormat.parse(mTargetElementText);
			// getHours is always 0 to 23, whatever the format. "02:30 PM" with "hh:mm a" gives 14.
			mHour = date.getHours();
			mMinute = date.getMinutes();
			// The dialog always shows a 24-hour clock, even when the format is twelve-hour.
			tpickerdialog = new TimePickerDialog(mContext, timePickerListener,
					mHour, mMinute, true);

		} catch (ParseException e) {

			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
			mTimePicker.setCurrentHour(mHour);
			mTimePicker.setCurrentMinute(mMinute);
			tpickerdialog = new TimePickerDialog(mContext, timePickerListener,
					mHour, mMinute, true);

		}
		tpickerdialog.show();
	}

	/**
	 * Default date and time picker format
	 */
	public void showDateTimePicker() {
		showDateTimePicker(DEFAULT_DATE_TIME_FORMAT);
	}

	/**
	 * Date and time picker, default format:
	 * 
	 * yyyy-MM-dd HH:mm:ss
	 * 
	 * @param _format
	 * 	String
	 */
	public void showDateTimePicker(final String _format) 
	{
		mTargetElementText = mTargetElement.getText().toString();
        
        dateFormat = new SimpleDateFormat( _format , locale);
        
        mDatePicker = new DatePicker(mContext);
        mTimePicker = new TimePicker(mContext);
        mTimePicker.setIs24HourView(true);
        
        try 
        {
            date = dateFormat.parse(mTargetElementText);
            // A non-zero mYear_date_time, from the setter or an earlier Set or fallback, overrides
            // the parsed year. Month and day always come from the text and are stored as they are
            // passed.
            mDatePicker.init(( mYear_date_time != 0 ? mYear_date_time : (mYear_date_time = date.getYear() + 1900) ) , mMonth_date_time = date.getMonth(), mDay_date_time = date.getDate(), null);
            mTimePicker.setCurrentHour(date.getHours());
            mTimePicker.setCurrentMinute(date.getMinutes());

        } catch (ParseException e){

        	// Fills all five fields, including any year set earlier, so a later parse that
        	// succeeds keeps this year.
        	mYear_date_time = c.get(Calendar.YEAR);
        	mMonth_date_time = c.get(Calendar.MONTH);     
        	mDay_date_time = c.get(Calendar.DAY_OF_MONTH);
        	mHour_date_time = c.get(Calendar.HOUR_OF_DAY);
			mMinute_date_time = c.get(Calendar.MINUTE);
			
			mDatePicker.init(mYear_date_time, mMonth_date_time, mDay_date_time, null);
			mTimePicker.setCurrentHour(mHour_date_time);
			mTimePicker.setCurrentMinute(mMinute_date_time);
        }
        // Date picker above time picker, in one dialog.
        LinearLayout layout= new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mDatePicker);
        layout.addView(mTimePicker);
        AlertDialog.Builder pickerdialog = new AlertDialog.Builder(mContext);
        pickerdialog.setView(layout);
        pickerdialog.setTitle("Set Date and Time");
        pickerdialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mYear_date_time = mDatePicker.getYear();
                mMonth_date_time = mDatePicker.getMonth()+1;
                mDay_date_time = mDatePicker.getDayOfMonth();
                
                mHour_date_time = mTimePicker.getCurrentHour();
                mMinute_date_time = mTimePicker.getCurrentMinute();
                
                // Picking March 5 at 14:07 builds "year-3-5 14:7 ", in DATE_TIME_FORMAT order,
                // which is then formatted into the caller's _format.
                Record record = new Record("time", mYear_date_time + "-" + mMonth_date_time + "-" + mDay_date_time + " " + mHour_date_time + ":" + mMinute_date_time + " ");
                mTargetElement.setText( record.formatDateCustom("time", DalmeriaPicker.DATE_TIME_FORMAT, _format, locale) );
                
            }
        });
        pickerdialog.setNegativeButton("Clear", new DialogInterface.OnClickListener() 
        {

            @Override
            public void onClick(DialogInterface _dialog, int _which) {
                // Only the view's text is cleared; the stored year, month, day, hour and minute
                // stay.
                mTargetElement.setText("");
            }

        });


        pickerdialog.show();
	}

	/**
	 * Zero until a date-time dialog or the setter gives it a value.
	 */
	public int getYear_date_time() {
		return mYear_date_time;
	}

	/**
	 * A non-zero value makes the next parsed date-time dialog use this year. Zero lets the year in
	 * the text be used.
	 */
	public void setYear_date_time(int mYear_date_time) 
	{
		this.mYear_date_time = mYear_date_time;
	}

} // end of class
