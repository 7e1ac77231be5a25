/*
 * Presents a place's JSON through Place, reading plain fields with the inherited getters and
 * resolving tag ids to PlaceTag objects through appData.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.miretra.mea2.models.tags.PlaceTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPlace extends AbstractJsonObject implements Place {
  private static final String TAG = JsonPlace.class.getName();

  public JsonPlace(final JSONObject json, final AppData appData) {
    super(json, appData);
  }

  @Override
  public long getId() {
    return getLong("id");
  }

  @Override
  public String getPhoneNumber() {
    return getString("phoneNumber");
  }

  @Override
  public long getWeight() {
    return getLong("weight");
  }

  @Override
  public double getLongitude() {
    // Missing coordinates give NaN, so test with Double.isNaN rather than comparing to zero.
    return getDouble("longitude", Double.NaN);
  }

  @Override
  public double getLatitude() {
    return getDouble("latitude", Double.NaN);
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
  public String getAddress() {
    return getString("address");
  }

  @Override
  public URL getURL() {
    return getURL("url");
  }

  @Override
  public Image getLogo() {
    return getImage("logo");
  }

  @Override
  public List<PlaceTag> getTags() {
    List<PlaceTag> tags = new ArrayList<PlaceTag>();
    try {
      // A missing tagIds array, or an element that cannot be read, throws here. The error is
      // logged and the tags gathered so far are returned, possibly none.
      JSONArray tagIdArray = json.getJSONArray("tagIds");
      if (tagIdArray.length() > 0) {
          int n = tagIdArray.length();
          for (int i = 0; i < n; i++) {
           // Ids are read as int; ids that appData cannot resolve are skipped.
           PlaceTag tag = appData.getPlaceTag(tagIdArray.getInt(i));
           if (tag != null) {
             tags.add(tag);
           }
         }
     }
    } catch (JSONException e) {
      Log.e(TAG, "Error Parsing tagIds from place");
    }
    return tags;
  }
}
