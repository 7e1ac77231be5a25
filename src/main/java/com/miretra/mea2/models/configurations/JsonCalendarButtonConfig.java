/*
 * Implements CalendarButtonConfig over a JSON object, mapping its ordering string to the enum and
 * reading tag ids as longs.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonCalendarButtonConfig extends AbstractJsonObject implements CalendarButtonConfig {

	public JsonCalendarButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public Ordering getOrdering() {
		String ordering = getString("ordering", "chronological");
		
		// Only the exact lowercase "chronological", which is also the default, gives
		// Chronological; "Chronological" or "alpha" both give Alphabetic.
		return "chronological".equals(ordering) ? Ordering.Chronological : Ordering.Alphabetic;
	}

	@Override
	public long[] getFilterTagIds() {
		return getLongArray("filterTagIds");
	}

	@Override
	public long getFeaturedTagId() {
		return getLong("featuredTagId");
	}

}
