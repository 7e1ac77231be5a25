package com.miretra.mea2.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object wrapper for banners.
 */
public class JsonBanner extends AbstractJsonObject implements Banner {
  private final static String TAG = JsonBanner.class.getName();

  public JsonBanner(JSONObject json, AppData appData) {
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
  public long getDuration() {
    return getLong("duration");
  }

  /**
   * Returns a list of Sponsor objects matching the Ids in the sponsorIds property of the
   * banner. Ids without a matching Sponsor are skipped, so the list contains only non-null
   * objects and is empty if there are none.
   * @return list of sponsors.
   */
  @Override
  public List<Sponsor> getSponsors() {
    List<Sponsor> sponsors = new ArrayList<Sponsor>();

    try {

      // getJSONArray throws when "sponsorIds" is absent, which logs an error and returns an empty
      // list, and the language fallback is bypassed.
      JSONArray sponsorIdArray = json.getJSONArray("sponsorIds");
      if (sponsorIdArray.length() > 0) { // Non-empty array, so look up each Sponsor object
        int n = sponsorIdArray.length();
        for (int i = 0; i < n; ++i) {
          // Ids are read as int, so values above Integer range lose their high bits.
          Sponsor sponsor = appData.getSponsor(sponsorIdArray.getInt(i));
          if (null != sponsor) {
            sponsors.add(sponsor);
          }
        }
      }

    } catch (JSONException e) {
      Log.e(TAG, "Error Parsing sponsorIds from banner");
    }

    return sponsors;
  }

  @Override
  public String getTarget() {
    return getString("target");
  }

  @Override
  public String getTitle() {
    return getString("title");
  }

  @Override
  public String getAction() {
    return getString("action");
  }

  @Override
  public boolean isInternal() {
    // Inverse field: a missing "external" reads as 0, so banners default to internal.
    return getInt("external") == 0;
  }

  @Override
  public List<Image> getImages() {
    List<Image> images = new ArrayList<Image>();

    // Uses the language objects when the top-level images array is empty.
    for (JSONObject image : getNonEmptyObjectIteratorProperty("images")) {
      images.add(new JsonImage(image, appData));
    }

    return images;
  }
}
