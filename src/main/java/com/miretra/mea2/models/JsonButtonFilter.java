/*
 * Serves one button filter from its JSON object, built by JsonButton.getFilters.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonButtonFilter extends AbstractJsonObject implements ButtonFilter {

  public JsonButtonFilter(JSONObject buttonFilter, AppData appData) {
    super(buttonFilter, appData);
  }

  @Override
  public long getId() {
    return getLong("id");
  }

  @Override
  public int getWeight() {
    return getInt("weight");
  }

  @Override
  public long[] getMatchingIds() {
    // Never null: a missing or non-array value gives an empty array.
    return super.getLongArray("matchingIds");
  }

  @Override
  public String getName() {
    return getString("name");
  }

  @Override
  public Image getIcon() {
    return getImage("icon");
  }
}
