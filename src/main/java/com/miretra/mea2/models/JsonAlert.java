/*
 * Serves an alert from a wrapped JSON object; each getter reads one property through the base
 * class's typed, default-on-missing readers.
 */
package com.miretra.mea2.models;

import java.util.Date;

import org.json.JSONObject;

/**
 * JSON object wrapper for alerts.
 */
public class JsonAlert  extends AbstractJsonObject implements Alert {


  public JsonAlert(JSONObject json, AppData appData) {
    super(json, appData);
  }

  @Override
  public long getId() {
    return getLong("id");
  }

  @Override
  public long getWeight() {
    return getLong("weight");
  }

  @Override
  public Date getLastUpdated() {
    return getDatetime("lastUpdated");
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
  public String getUrl() {
    // The URL comes from the "action" property, empty if absent.
    return getString("action");
  }

  @Override
  public boolean isInternal() {
    // Only 1 means internal; a missing value reads as 0.
    return getLong("internal") == 1;
  }
}
