/*
 * Event tag built from a JSON object and the app data; the superclass supplies all of its
 * behaviour.
 */
package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonEventTag extends AbstractJsonTag implements EventTag {

	public JsonEventTag(JSONObject obj, AppData appData) {
		super(obj, appData);
	}
}
