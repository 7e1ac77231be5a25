package com.miretra.mea2.models;

import com.miretra.mea2.models.tags.PlaceTag;

import java.net.URL;
import java.util.List;

/**
 * A place on the map.
 */
public interface Place {
  /**
   * The unique id of this place
   */
  long getId();

  /**
   * May be null when the place has no phone number.
   */
  String getPhoneNumber();

  /**
   * The weight of this place
   * <p/>
   * Places with lower weight appear before places with higher weight.
   */
  long getWeight();

  /**
   * The longitude position of this place.
   * <p/>
   * When retrieving a {@link Place place} with {@link AppData#getPlace(long)} this value will be {@link Double#NaN} if no position data is available.
   */
  double getLongitude();

  /**
   * The latitude position of this place.
   * <p/>
   * When retrieving a {@link Place place} with {@link AppData#getPlace(long)} this value will be {@link Double#NaN} if no position data is available.
   */
  double getLatitude();

  /**
   * The title of this place
   */
  String getTitle();

  /**
   * The description of this place
   * <p/>
   * The returned value may contain html. {@link android.text.Html#fromHtml(String)} should be used to convert this into a html.
   */
  String getDescription();

  /**
   * The address of this place
   */
  String getAddress();

  /**
   * A URL with more information about this place
   */
  URL getURL();

  /**
   * The logo for this place
   */
  Image getLogo();

  /**
   * The tags for this place
   */
  List<PlaceTag> getTags();
}
