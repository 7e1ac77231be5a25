/*
 * Configures a calendar button: its event ordering, filter tag ids and featured tag.
 */
package com.miretra.mea2.models.configurations;

public interface CalendarButtonConfig {
	
	Ordering getOrdering();
	
	long[] getFilterTagIds();
	
	long getFeaturedTagId();
	
	public enum Ordering {
		Chronological,
		Alphabetic;
	}

}
