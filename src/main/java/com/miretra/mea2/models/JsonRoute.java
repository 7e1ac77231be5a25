package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

/**
 * JSON object wrapper for routes; the path itself is in the KML file at "kmlUrl".
 */
public class JsonRoute extends AbstractJsonObject implements Route {

  public JsonRoute(JSONObject json, AppData appData) {
    super(json, appData);
  }

  @Override
  public long getId() {
    return getLong("id");
  }

  @Override
  public URL getKmlURL() {
    return getURL("kmlUrl");
  }

  @Override
  public String getTitle() {
    return getString("title");
  }

  @Override
  public String getDescription() {
    return getString("description");
  }
}
