/*
 * Formats dates with a single pattern read from string resources, using the locale of the current
 * resource configuration; both are fixed when the object is built.
 */
package com.miretra.util.date;

import android.content.res.Resources;

import com.miretra.mea.adtran.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter implements Formatter {
	SimpleDateFormat formatter;
	
	public DateFormatter(Resources resources) {
		formatter = new SimpleDateFormat(resources.getString(R.string.format_date), resources.getConfiguration().locale);
	}
	
	public String format (Date date) {
		return formatter.format(date);
	}
}
