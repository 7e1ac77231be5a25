/*
 * Serves a button from a wrapped JSON object: plain fields use the base class's typed readers, the
 * header colour becomes an Android colour int, filters become JsonButtonFilter objects, and one
 * "config" object is offered through a typed configuration view per getter, each sharing appData.
 */
package com.miretra.mea2.models;

import android.graphics.Color;
import android.util.Log;

import com.miretra.mea2.models.configurations.ArtezButtonConfig;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.JsonArtezButtonConfig;
import com.miretra.mea2.models.configurations.JsonCalendarButtonConfig;
import com.miretra.mea2.models.configurations.JsonLinkButtonConfig;
import com.miretra.mea2.models.configurations.JsonPageButtonConfig;
import com.miretra.mea2.models.configurations.JsonPageListButtonConfig;
import com.miretra.mea2.models.configurations.LinkButtonConfig;
import com.miretra.mea2.models.configurations.PageButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Object wrapper for buttons.
 */
public class JsonButton extends AbstractJsonObject implements Button {

  private final static String TAG = JsonButton.class.getName();
  /* ==================================== Constructor =================================== */

  public JsonButton(JSONObject json, AppData appData) {
    super(json, appData);
  }

  /* =================================== Public Methods =================================== */

  @Override
  public long getId() {
    return getLong("id");
  }

  @Override
  public Image getIcon() {
    return getImage("image");
  }

  @Override
  public String getTitle() {
    return getString("title");
  }

  @Override
  public String getFunction() {
    return getString("function");
  }

  @Override
  public long getWeight() {
    return getLong("weight", 0);
  }

  @Override
  public int getHeaderBackground() throws IllegalArgumentException {
    // getString turns a missing or JSON-null value into "", which is reported as an exception
    // rather than parsed.
    String colorString = getString("headerBackground");
    if (colorString.isEmpty()) {
      throw new IllegalArgumentException("headerBackground color not found");
    }

    // Stored without the hash: "FF8800" becomes "#FF8800", which Color.parseColor turns into
    // opaque orange; an unknown format throws IllegalArgumentException.
    return Color.parseColor("#" + colorString);
  }

  @Override
  public boolean hasLandscapeSlideshow() {
    // Only an integer 1 enables it; a string "1" falls back to 0 in getInt.
    return getInt("landscapeSlideshow") == 1;
  }

  @Override
  public List<ButtonFilter> getFilters() {
    List<ButtonFilter> children = new ArrayList<ButtonFilter>();

    try {

      // Filters are read from the top-level object only, without the per-language fallback used by
      // get.
      if (json.has("filters")) {

        // A non-array filters value throws JSONException, which is logged and yields the empty
        // list.
        for (JSONObject childJson : new JsonObjectArrayIterator(json.getJSONArray("filters"))) {
          children.add(new JsonButtonFilter(childJson, appData));
        }
      }

    } catch (JSONException e) {
      Log.e(TAG, "Error Parsing filters from button");
    }

    return children;
  }

  @Override
  public CalendarButtonConfig getCalendarConfig() {
    // get returns null when config is absent, so the wrapper receives null; the cast expects
    // config to be an object.
    return new JsonCalendarButtonConfig((JSONObject) get("config"), appData);
  }

  @Override
  public PageButtonConfig getPageConfig() {
    return new JsonPageButtonConfig((JSONObject) get("config"), appData);
  }

  @Override
  public PageListButtonConfig getPageListConfig() {
    return new JsonPageListButtonConfig((JSONObject) get("config"), appData);
  }

  @Override
  public LinkButtonConfig getLinkConfig() {
    return new JsonLinkButtonConfig((JSONObject) get("config"), appData);
  }

  @Override
  public ArtezButtonConfig getArtezConfig() {
    return new JsonArtezButtonConfig((JSONObject) get("config"), appData);
  }
}
