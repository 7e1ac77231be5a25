/*
 * Contract for an image: its URL, a resized URL, a safe URL and dimensions.
 */
package com.miretra.mea2.models;

import java.net.URL;

public interface Image {
  final static int ANY_SIZE = -1;

  public URL getURL();
  public URL getResizedURL(int width, int height);
  public URL getSafeURL();
  public int getHeight();
  public int getWidth();
}
