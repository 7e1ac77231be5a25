/*
 * Implements PageListButtonConfig, mapping the ordering string to an enum and reading the tag ids
 * as a long array.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Wrapper for JSON objects that store configuration data for page list buttons.
 */
public class JsonPageListButtonConfig
extends AbstractJsonObject
implements PageListButtonConfig {

	public JsonPageListButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public Ordering getOrdering() {
		String ordering = getString("ordering", "alphabetical");
		
		// "alphabetical" or a missing key gives Alphabetic and "sequential" gives Sequential. Any
		// other value, such as "dragAndDrop" or a misspelling, falls through to DragAndDrop.
		return "alphabetical".equals(ordering) ? Ordering.Alphabetic :
				( "sequential".equals(ordering) ? Ordering.Sequential :
					Ordering.DragAndDrop);
	}

	@Override
	public long[] getTagIds() {
		return getLongArray("tagIds");
	}
	
}
