/*
 * Reads a news item's id, title, description, publication date and source URL from its JSON
 * object, using the typed getters of AbstractJsonObject.
 */
package com.miretra.mea2.models;

import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

/**
 * JSON object wrapper for news items.
 */
public class JsonNewsItem extends AbstractJsonObject implements NewsItem {

  public JsonNewsItem(JSONObject json, AppData appData) {
    super(json, appData);
  }

  @Override
  public long getId() {
    return getLong("id");
  }

  @Override
  public String getTitle() {
    return getString("title");
  }

  @Override
  public String getDescription() {
    return getString("description");
  }

  @Override
  public Date getPublicationDate() {
    // The date is parsed by the shared getDatetime helper from the publicationDate field.
    return getDatetime("publicationDate");
  }

  @Override
  public URL getSourceUrl() {
    return getURL("sourceUrl");
  }
}
