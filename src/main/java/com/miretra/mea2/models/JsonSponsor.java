/*
 * Presents a sponsor's JSON through Sponsor. Most fields are read directly, while the sponsor
 * level is stored as an id and resolved through appData.
 */
package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

public class JsonSponsor extends AbstractJsonObject implements Sponsor {
  public JsonSponsor(final JSONObject json, final AppData appData) {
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
  public SponsorLevel getSponsorLevel() {
    // Not cached: every call repeats the lookup.
    return appData.getSponsorLevel(getLong("sponsorLevelId"));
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
  public URL getURL() {
    return getURL("url");
  }

  @Override
  public Image getLogo() {
    return getImage("logo");
  }
}
