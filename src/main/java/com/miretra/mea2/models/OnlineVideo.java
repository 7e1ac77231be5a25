/*
 * Read-only view of a video: its URL, thumbnail URL and sort weight.
 */
package com.miretra.mea2.models;

import java.net.URL;

public interface OnlineVideo {
  URL getURL();

  URL getThumbURL();

  long getWeight();
}
