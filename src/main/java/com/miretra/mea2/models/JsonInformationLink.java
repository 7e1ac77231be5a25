/*
 * Read-only view of one information link record. Id, weight, status, title and URL come straight
 * from the JSON keys of the same names, with no lookups.
 */
package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

public class JsonInformationLink extends AbstractJsonObject implements InformationLink
{
	protected JsonInformationLink(JSONObject json, AppData appData)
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
	public String getTitle()
	{
		return getString("title");
	}
	
	@Override
	public URL getURL() 
	{
		return getURL("url");
	}
}
