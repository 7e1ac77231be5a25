/*
 * Typed view of a participant's personalization JSON object, such as page alias, message text,
 * user token and image length. Getters go through the wrapper's null-returning lookups, so an
 * absent or JSON-null key yields null.
 */
package com.miretra.mea2.models.artez;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ArtezPersonalization, which wraps the JSON object returned from Artez.
 */
public class ArtezPersonalization extends ArtezJsonWrapper {
  public static final String IMAGE_LENGTH = "imageLength";
  /**
   * These two values start with a capital letter, and the lookup is case-sensitive, so the payload
   * must match them exactly.
   */
  public static final String PERSONOLIZED_MESSAGE = "PersonalizedMessage";
  public static final String USER_TOKEN = "userToken";
  public static final String EVENT_ID = "eventID";
  public static final String PAGE_ALIAS = "pageAlias";
  public static final String MESSAGE_BOARD_ENABLED = "messageBoardEnabled";
  public static final String PERSONOLIZED_PAGE_TITLE = "PersonalizedPageTitle";

  public ArtezPersonalization(String artezEventJsonString) throws JSONException {
    super(new JSONObject(artezEventJsonString));
  }

  public ArtezPersonalization(JSONObject personalizationJsonObj) {
    super(personalizationJsonObj);
  }

  public String getPersonalizedMessage() {
    return getStringValueOrNull(PERSONOLIZED_MESSAGE);
  }

  /**
   * Read as a Long, so values beyond the int range are kept; null when absent or not numeric.
   */
  public Long getImageLength(){
	  return getLongValueOrNull(IMAGE_LENGTH);
  }
  
  public String getEventID(){
	  return getStringValueOrNull(EVENT_ID);
  }
  
  public String getPageAlias(){
	  return getStringValueOrNull(PAGE_ALIAS);
  }
  
  /**
   * Expects a JSON boolean; null, not false, when the key is missing.
   */
  public Boolean isMessageBoardEnabled(){
	  return getBooleanValueOrNull(MESSAGE_BOARD_ENABLED);
  }
  
  
  public String getPersonalizedPageTitle(){
	  return getStringValueOrNull(PERSONOLIZED_PAGE_TITLE);
  }
  
  public String getUserToken() {
    return getStringValueOrNull(USER_TOKEN);
  }

}
