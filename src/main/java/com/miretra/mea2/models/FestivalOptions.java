package com.miretra.mea2.models;

/**
 * Enumerates the possible options related to a Festival object.
 */
public interface FestivalOptions {
  /**
   * Values passed to Festival.featureEnabled; THEME_ values are compared with getTheme.
   */
  String FEATURE_SLIDESHOW = "slideshow-rotation";
  String FEATURE_FAVORITE_PAGES = "favorite-pages";
  String FEATURE_MOBILE_NOTES = "mobile-notes";

  String THEME_BLACK      = "black";
  String THEME_GREY       = "grey";
  String THEME_WHITE      = "white";
  String THEME_WINTERLUDE = "winterlude";
}
