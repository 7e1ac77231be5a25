/*
 * Read-only contract for a festival's server-side settings: titles, links, ticketing, map, sharing
 * text, check-in rules, contest email text, theme and languages. getParent and getChildren tie
 * festivals into a parent-child tree, and Child gives a light view of each child.
 */
package com.miretra.mea2.models;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Provides access to the fields of a Festival on the server.
 */
public interface Festival {
  long getId();
  String getPackage();
  String getTimezone();
  Date getSelleLorStart();
  Date getSelleLorEnd();
  String getTitle();
  String getSubtitle();
  String getShortTitle();
  URL getURL();
  URL getRssURL();
  URL getExternalMapURL();

  Image getIcon();
  String getDescription();
  Image getMap();
  String getAdmission();
  URL getTicketURL();
  String getTicketPhoneNumber();
  String getTicketDescription();
  String getDirections();
  String getPassword();
  String getAndroidSequentialPageControlsPosition();
  String getChildSelectionHeading();
  String getChildSelectionDescription();
  /**
   * The festival's language codes; AppData orders them for the per-language fallback lookups.
   */
  String[] getLanguages();

  boolean shouldDisplayButtonLabels();
  /**
   * FestivalOptions lists FEATURE_ key strings for this lookup.
   */
  boolean featureEnabled( String feature );
  /**
   * The Integer return type allows null for no colour, unlike an int.
   */
  Integer getButtonTitleColour();
  String getArtezEventId();
  String getFacebookAppId();
  String getTweetMessage();
  Festival getParent();
  List<Child> getChildren();

  String getFacebookShareMessage();
  URL getFacebookShareURL();
  String getCheckinFacebookMessage();
  String getCheckinFacebookShareMessage();
  URL getCheckinFacebookShareUrl();



  List<Image> getSplashScreenBackgrounds();
  List<Image> getLandingScreenBackgrounds();

  /**
   * FestivalOptions lists THEME_ strings for comparing this value.
   */
  String getTheme();

  boolean isCheckinEnabled();
  long getCheckinMovingInterval();
  long getCheckinStationaryInterval();
  long getCheckinLifetime();
  String getCheckinUnavailable();
  List<TimeRange> getCheckinTimeRanges();
  String getCheckinNotCheckedIn();
  String getCheckinAnonymousMessage();
  Image getCheckinAnonymousMarker();

  String getSouvenirCamContestDestinationEmail();
  String getSouvenirCamContestButtonText();
  String getSouvenirCamContestEmailSubject();
  String getSouvenirCamContestEmailBody();

  boolean isSouvenirCamContestEnabled();

  /**
   * These two messages are fixed to English and French rather than resolved through the language
   * order.
   */
  String getSelleLorUnavailableMessageEnglish();
  String getSelleLorUnavailableMessageFrench();

  /**
   * Child summarises a child festival: id, title, average place position and background images.
   */
  public interface Child {
    public long getId();
    public double getAveragePlaceLatitude();
    public double getAveragePlaceLongitude();
    public List<Image> getSplashScreenBackgrounds();
    public List<Image> getLandingScreenBackgrounds();
    String getTitle();
  }
}
