/*
 * Read-only typed view of one event JSON object. Each key constant is handed to a null-returning
 * lookup in ArtezJsonWrapper. Text fields come back as String, money amounts as Double, and time
 * fields as Date parsed with the wrapper's shared format. No state is kept beyond the wrapped
 * object, so getters can be called in any order, and each call re-reads the object.
 */
package com.miretra.mea2.models.artez;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ArtezEvent, which wraps the JSON object returned from Artez.
 */
public class ArtezEvent extends ArtezJsonWrapper {
  /**
   * Keys are matched exactly, case included, so each value must equal the payload's spelling;
   * THERMOMETER_TYPE_ID is all lower case, unlike the camel-case keys around it.
   */
  public static final String ORGANIZATION_ID = "organizationId";
  public static final String ORGANIZATION_NAME = "organizationName";
  public static final String EVENT_START_DATE_TIME = "eventStartDateTime";
  public static final String EVENT_END_DATE_TIME = "eventEndDateTime";
  public static final String EVENT_CLOSE_DATE = "eventCloseDate";
  public static final String EVENT_EXPORT_ID = "eventExportId";
  public static final String EVENT_REGISTRATION_START_DATE_TIME = "eventRegistrationStartDateTime";
  public static final String EVENT_REGISTRATION_END_DATE_TIME = "eventRegistrationEndDateTime";
  public static final String EVENT_CURRENCY_ID = "eventCurrencyId";
  public static final String EVENT_FUNDRAISING_GOAL = "eventFundraisingGoal";
  public static final String EVENT_NAME = "eventName";
  public static final String EVENT_DESCRIPTION = "eventDescription";
  public static final String EVENT_LOCAL_CURRENT_DATE = "eventLocalCurrentDate";
  public static final String EVENT_SOCIAL_NETWORKING_TITLE = "eventSocialNetworkingTitle";
  public static final String EVENT_SOCIAL_NETWORKING_DESCRIPTION = "eventSocialNetworkingDescription";
  public static final String EVENT_SOCIAL_NETWORKING_IMAGE = "eventSocialNetworkingImage";
  public static final String EVENT_SOCIAL_NETWORKING_TWITTER = "eventSocialNetworkingTwitter";
  public static final String THERMOMETER_TYPE_ID = "thermometertypeid";
  public static final String EVENT_AMOUNT_RAISED = "eventAmountRaised";

  /**
   * The text is parsed at once, so malformed JSON throws JSONException here rather than later in a
   * getter.
   */
  public ArtezEvent(String artezEventJsonString) throws JSONException {
    super(new JSONObject(artezEventJsonString));
  }

  /**
   * Wraps an object that is already parsed, as the combined participant payload does for its
   * nested event entry.
   */
  public ArtezEvent(JSONObject eventJsonObj) {
    super(eventJsonObj);
  }

  public String getOrganizationId() {
    return getStringValueOrNull(ORGANIZATION_ID);
  }

  public String getOrganizationName() {
    return getStringValueOrNull(ORGANIZATION_NAME);
  }

  /**
   * Null when the key is absent, is JSON null, or holds text that does not match the
   * yyyy-MM-dd'T'HH:mm:ssZ pattern; a value with a numeric offset such as -0500 right after the
   * seconds matches.
   */
  public Date getEventStartDateTime() {
    return getDateValueOrNull(EVENT_START_DATE_TIME);
  }

  public Date getEventEndDateTime() {
    return getDateValueOrNull(EVENT_END_DATE_TIME);
  }

  public Date getEventCloseDate() {
    return getDateValueOrNull(EVENT_CLOSE_DATE);
  }

  public Date getEventRegistrationStartDateTime() {
    return getDateValueOrNull(EVENT_REGISTRATION_START_DATE_TIME);
  }

  public Date getEventRegistrationEndDateTime() {
    return getDateValueOrNull(EVENT_REGISTRATION_END_DATE_TIME);
  }

  public String getEventCurrencyId() {
    return getStringValueOrNull(EVENT_CURRENCY_ID);
  }

  /**
   * Null when the key is missing, is JSON null, or cannot be read as a number; the result is
   * boxed, so callers must null-check it before unboxing.
   */
  public Double getEventFundraisingGoal() {
    return getDoubleValueOrNull(EVENT_FUNDRAISING_GOAL);
  }

  public String getEventName() {
    return getStringValueOrNull(EVENT_NAME);
  }
  
  public String getEventDescription() {
    return getStringValueOrNull(EVENT_DESCRIPTION);
  }  
    
  /**
   * Goes through the same parse as the other time fields, so an unparsable value cannot be told
   * apart from an absent one.
   */
  public Date getEventLocalCurrentDate() {
    return getDateValueOrNull(EVENT_LOCAL_CURRENT_DATE);
  }
  
  public String getEventSocialNetworkingTitle() {
    return getStringValueOrNull(EVENT_SOCIAL_NETWORKING_TITLE);
  }

  public String getEventSocialNetworkingDescription() {
    return getStringValueOrNull(EVENT_SOCIAL_NETWORKING_DESCRIPTION);
  }

  public String getEventSocialNetworkingImage() {
    return getStringValueOrNull(EVENT_SOCIAL_NETWORKING_IMAGE);
  }

  public String getEventSocialNetworkingTwitter() {
    return getStringValueOrNull(EVENT_SOCIAL_NETWORKING_TWITTER);
  }
  
  /**
   * Read through the string lookup, so the value reaches callers as text even where it is an
   * identifier.
   */
  public String getThermometertypeid() {
    return getStringValueOrNull(THERMOMETER_TYPE_ID);
  }  
    
  /**
   * Read from the event object itself, separately from the per-participant totals that
   * ArtezParticipant exposes.
   */
  public Double getEventAmountRaised() {
    return getDoubleValueOrNull(EVENT_AMOUNT_RAISED);
  }
}
