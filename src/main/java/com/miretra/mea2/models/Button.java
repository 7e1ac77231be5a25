package com.miretra.mea2.models;

import com.miretra.mea2.models.configurations.ArtezButtonConfig;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.LinkButtonConfig;
import com.miretra.mea2.models.configurations.PageButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;

import java.util.List;

/**
 * Interface for the Button class.  Defines the interface to parse a Button. This interface is
 * subclassed by the Object that maps to the JSON representation from the API.
 *
 * @see com.miretra.mea2.models.JsonButton
 */
public interface Button {
  /*===================================================================================================================
  * ================================================ Public Methods ==================================================
  * =================================================================================================================
  */

  long getId();
  /**
   * Null when the button has no image object.
   */
  Image getIcon();
  String getTitle();
  String getFunction();
  long getWeight();
  /**
   * Throws when the colour is missing, so callers must catch or supply a fallback.
   */
  int getHeaderBackground() throws IllegalArgumentException;
  boolean hasLandscapeSlideshow();
  List<ButtonFilter> getFilters();

  /**
   * Each config getter wraps the same "config" object; callers choose by getFunction.
   */
  CalendarButtonConfig getCalendarConfig();
  PageButtonConfig getPageConfig();
  PageListButtonConfig getPageListConfig();
  LinkButtonConfig getLinkConfig();
  ArtezButtonConfig getArtezConfig();

}
