package com.miretra.mea2.models;

import java.net.MalformedURLException;
import java.net.URL;

import com.miretra.mea2.AppConfig;

import org.json.JSONObject;

/**
 * JSON object wrapper for routes; the path itself is in the KML file at "kmlUrl", an absolute URL
 * or one relative to the festival server (AppConfig.API_PREFIX), e.g. "595/routes/1201.kml".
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
    String kmlUrl = getString("kmlUrl", null);
    try {
      return kmlUrl == null ? null : new URL(new URL(AppConfig.API_PREFIX), kmlUrl);
    } catch (MalformedURLException e) {
      return null;
    }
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
