package com.miretra.mea2.models;

import java.util.Date;

/**
 * A span of time from start to end, as given in the festival's time range lists.
 */
public class TimeRange {
	private final Date start;
	private final Date end;

	public TimeRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}
}
