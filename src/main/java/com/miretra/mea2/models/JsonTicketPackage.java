/*
 * Presents a ticket package's JSON fields id, title and url through TicketPackage, using the
 * inherited typed getters.
 */
package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

public class JsonTicketPackage extends AbstractJsonObject implements TicketPackage {
  public JsonTicketPackage(final JSONObject json, final AppData appData) {
    super(json, appData);
  }

  @Override
  public long getId() {
    return getLong("id");
  }

  @Override
  public String getTitle() {
    return getString("title");
  }

  @Override
  public URL getURL() {
    return getURL("url");
  }
}
