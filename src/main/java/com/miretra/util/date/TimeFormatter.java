/*
 * Formats times of day, switching to the no-minutes pattern for times exactly on the hour. Both
 * patterns come from string resources, and the locale is read once at construction.
 */
package com.miretra.util.date;

import android.content.res.Resources;

import com.miretra.mea.adtran.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter implements Formatter {
	SimpleDateFormat formatter;
	SimpleDateFormat formatterNoMinutes;
	Locale locale;
	
	public TimeFormatter(Resources resources) {
		locale = resources.getConfiguration().locale;
		formatter = new SimpleDateFormat(resources.getString(R.string.format_time), locale);
		formatterNoMinutes = new SimpleDateFormat(resources.getString(R.string.format_time_no_minutes), locale);
	}
	
	/**
	 * Seconds are not checked, so 09:00:30 still takes the no-minutes pattern.
	 */
	public String format (Date date) {
		Calendar calendar = Calendar.getInstance(locale);
		calendar.setTime(date);
		if (calendar.get(Calendar.MINUTE) == 0) {
			return formatterNoMinutes.format(date);
		} else {
			return formatter.format(date);
		}
	}
}
