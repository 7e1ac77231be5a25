package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Wrapper for JSON objects that store configuration data for page buttons.
 */
public class JsonPageButtonConfig
extends AbstractJsonObject
implements PageButtonConfig {

	public JsonPageButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	/**
	 * Page id of the target page, read from "pageId".
	 */
	@Override
	public long getPageId() {
		return getLong("pageId");
	}
	
}
