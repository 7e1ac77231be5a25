package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonMediaTag extends AbstractJsonTag implements MediaTag{
	public JsonMediaTag(JSONObject obj, AppData appData) {
		super(obj, appData);
	}
	
	/**
	 * Equality is by id only, so two tags with the same id match even if other fields differ;
	 * hashCode follows it.
	 */
	@Override
	public boolean equals(Object o){
		return o instanceof JsonMediaTag && this.getId() == ((JsonMediaTag)o).getId();
	}

	@Override
	public int hashCode(){
		return Long.valueOf(getId()).hashCode();
	}
}
