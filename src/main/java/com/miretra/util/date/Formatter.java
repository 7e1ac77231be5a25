/*
 * Common contract for turning a Date into display text; the date, date-time and time formatters in
 * this package implement it.
 */
package com.miretra.util.date;

import java.util.Date;

public interface Formatter {
	public String format (Date date);
}
