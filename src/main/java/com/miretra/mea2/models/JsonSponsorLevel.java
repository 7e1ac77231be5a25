/*
 * Presents a sponsor level's JSON fields id, weight and title through SponsorLevel, using the
 * inherited getters.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonSponsorLevel extends AbstractJsonObject implements SponsorLevel {
  public JsonSponsorLevel(final JSONObject json, final AppData appData) {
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
  public String getTitle() {
    return getString("title");
  }
}
