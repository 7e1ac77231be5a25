/*
 * Wraps one combined payload whose top-level keys hold nested event, location, participant, team
 * and personalization objects. Each accessor looks up its key and wraps the nested object in the
 * matching typed class. It returns null when the key is absent, is JSON null, or holds something
 * other than an object. Every call builds a new wrapper, so repeated calls return different
 * instances.
 */
package com.miretra.mea2.models.artez;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ArtezMobileParticipantWithSourceData, which wraps the JSON object returned from Artez.
 */
public class ArtezMobileParticipantWithSourceData extends ArtezJsonWrapper {
  public static final String EVENT = "event";
  public static final String LOCATION = "location";
  public static final String PARTICIPANT = "participant";
  public static final String TEAM = "team";
  public static final String PERSONALIZATION = "personalization";
  public static final String MEDIA_ITEMS_IMAGES = "mediaItemsImages";
  public static final String MEDIA_ITEMS_VIDEOS = "mediaItemsVideos";

  /**
   * This is the only constructor, so the payload is always parsed here and malformed text throws
   * JSONException.
   */
  public ArtezMobileParticipantWithSourceData(String artezEventJsonString) throws JSONException {
    super(new JSONObject(artezEventJsonString));
  }

  /**
   * A present value that is not an object makes getJSONObjectValue throw; the catch turns that
   * into null as well.
   */
  public ArtezEvent getEvent() {
    ArtezEvent artezEvent = null;
    try {
      JSONObject eventJsonObj = getJSONObjectValue(EVENT);
      if (eventJsonObj != null) {
        artezEvent = new ArtezEvent(eventJsonObj);
      }
    }
    catch (JSONException e) {
      // Ignore exception - just return null.
    }
    return artezEvent;
  }

  /**
   * Same lookup-then-wrap steps as getEvent, giving null for a missing or non-object location
   * entry.
   */
  public ArtezLocation getLocation() {
    ArtezLocation artezlocation = null;
    try {
    	JSONObject jsonObj = getJSONObjectValue(LOCATION);
      if (jsonObj != null) {
    	  artezlocation = new ArtezLocation(jsonObj);
      }
    }
    catch (JSONException e) {
      // Ignore exception - just return null.
    }
    return artezlocation;
  }
  
  /**
   * Same steps as getEvent; the participant's team fields inside this object are distinct from the
   * separate team entry read by getTeam.
   */
  public ArtezParticipant getParticipant() {
    ArtezParticipant artezparticipant = null;
    try {
    	JSONObject jsonObj = getJSONObjectValue(PARTICIPANT);
      if (jsonObj != null) {
    	  artezparticipant = new ArtezParticipant(jsonObj);
      }
    }
    catch (JSONException e) {
      // Ignore exception - just return null.
    }
    return artezparticipant;
  }
  
  /**
   * Same steps as getEvent, giving null for a missing or non-object personalization entry.
   */
  public ArtezPersonalization getPersonalization() {
    ArtezPersonalization artezpersonalization = null;
    try {
    	JSONObject jsonObj = getJSONObjectValue(PERSONALIZATION);
      if (jsonObj != null) {
    	  artezpersonalization = new ArtezPersonalization(jsonObj);
      }
    }
    catch (JSONException e) {
      // Ignore exception - just return null.
    }
    return artezpersonalization;
  }  
  

  /**
   * Reads the top-level team entry, separate from the team fields stored inside the participant
   * object.
   */
  public ArtezTeam getTeam() {
    ArtezTeam artezTeam = null;
    try {
      JSONObject jsonObj = getJSONObjectValue(TEAM);
      if (jsonObj != null) {
        artezTeam = new ArtezTeam(jsonObj);
      }
    }
    catch (JSONException e) {
      // Ignore exception - just return null.
    }
    return artezTeam;
  }
}
