/*
 * Gives every tag kind the same four JSON fields: id, name, description and icon image. Each field
 * is read through the AbstractJsonObject getters.
 */
package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Image;

import org.json.JSONObject;

/**
 * Shared JSON access for event, page, place and media tags.
 */
public abstract class AbstractJsonTag extends AbstractJsonObject {

	/**
	 * Protected, so only the concrete tag subclasses build one.
	 */
	protected AbstractJsonTag(JSONObject json, AppData appData) {
		super(json, appData);
	}

	public long getId() {
		return getLong("id");
	}

	public String getName() {
		return getString("name");
	}

	public String getDescription() {
		return getString("description");
	}

	public Image getIcon() {
		return getImage("icon");
	}
}
