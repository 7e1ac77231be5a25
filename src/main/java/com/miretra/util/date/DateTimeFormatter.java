/*
 * Formats a date and time with one of two resource patterns, choosing the shorter one when the
 * time falls exactly on the hour. Both patterns use the resource configuration's locale, fixed at
 * construction.
 */
package com.miretra.util.date;

import android.content.res.Resources;

import com.miretra.mea.adtran.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeFormatter implements Formatter {
	SimpleDateFormat formatter;
	SimpleDateFormat formatterNoMinutes;
	Locale locale;
	
	public DateTimeFormatter(Resources resources) {
		locale = resources.getConfiguration().locale;
		formatter = new SimpleDateFormat(resources.getString(R.string.format_datetime), resources.getConfiguration().locale);
		formatterNoMinutes = new SimpleDateFormat(resources.getString(R.string.format_datetime_no_minutes),
				resources.getConfiguration().locale);
	}
	
	/**
	 * Example: 14:00 uses the no-minutes pattern and 14:05 the full one. The Calendar and both
	 * formatters use the default time zone, so the minute tested matches the one printed.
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
