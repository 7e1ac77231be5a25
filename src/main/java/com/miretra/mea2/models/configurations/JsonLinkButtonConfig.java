/*
 * Implements LinkButtonConfig by reading the target URL and the open-inside-the-app flag from
 * JSON.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import java.net.URL;

import org.json.JSONObject;

/**
 * Wrapper for JSON object that stores configuration for link buttons.
 */
public class JsonLinkButtonConfig
extends AbstractJsonObject
implements LinkButtonConfig {

	public JsonLinkButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public boolean openInternally() {
		// Reads the boolean stored under the key "internal".
		return getBoolean("internal");
	}

	@Override
	public URL getUrl() {
		// Conversion of the text to a URL is left to the inherited getURL helper.
		return getURL("url");
	}
	
}
