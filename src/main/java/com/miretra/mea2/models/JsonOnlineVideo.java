/*
 * Exposes a video entry's JSON through OnlineVideo: "vid" as the video URL, "thumb" as its
 * thumbnail, plus "weight".
 */
package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

public class JsonOnlineVideo extends AbstractJsonObject implements OnlineVideo {
  public JsonOnlineVideo(final JSONObject json, final AppData appData) {
    super(json, appData);
  }

  @Override
  public URL getURL() {
    return getURL("vid");
  }

  @Override
  public URL getThumbURL() {
    return getURL("thumb");
  }

  @Override
  public long getWeight() {
    return getLong("weight");
  }
}
