/*
 * Read-only view of one information page record. The body is read from the JSON key description;
 * id, weight, status and title use keys of their own names.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonInformationPage extends AbstractJsonObject implements InformationPage 
{
	protected JsonInformationPage(JSONObject json, AppData appData)
	{
		super(json, appData);
	}
	
	@Override
	public long getId()
	{
		return getLong("id");
	}

	@Override
	public long getWeight() 
	{
		return getLong("weight");
	}

	@Override
	public long getStatus() {
		return getLong("status");
	}

	@Override
	public String getTitle() {
		return this.getString("title");
	}

	@Override
	public String getBody() 
	{
		return this.getString("description");
	}
}
