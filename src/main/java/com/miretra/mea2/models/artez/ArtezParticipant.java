/*
 * Typed view of one participant registration JSON object, covering identity, registration status,
 * team membership and fundraising totals. Each getter hands one key constant to a null-returning
 * lookup in the wrapper. Identifiers come back as String, counts as Integer, amounts as Double,
 * flags as Boolean and the registration date as Date. Nothing is cached, so every call re-reads
 * the wrapped object, and a missing or mistyped value comes back as null.
 */
package com.miretra.mea2.models.artez;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ArtezParticipant, which wraps the JSON object returned from Artez.
 */
public class ArtezParticipant extends ArtezJsonWrapper {
  /**
   * Keys are matched case-sensitively, and several start with a capital (RegistrationStatus,
   * WaiverAccepted, TeamID, TeamTypeID, TeamCaptainEmail), so each constant must equal the
   * payload's spelling exactly.
   */
  public static final String PERSON_ID = "personId";
  public static final String REGISTRATION_ID = "registrationId";
  public static final String FIRST_NAME = "firstName";
  public static final String MIDDLE_NAME = "middleName";
  public static final String LAST_NAME = "lastName";
  public static final String EMAIL_ADDRESS = "emailAddress";
  public static final String PREFERRED_LANGUAGE_CODE = "preferredLanguageCode";
  public static final String REGISTRATION_DATE = "registrationDate";
  public static final String REGISTRATION_STATUS = "RegistrationStatus";
  public static final String REGISTRATION_STATUS_ID = "registrationStatusID";
  public static final String REGISTRATION_TYPE_ID = "registrationTypeID";
  public static final String REGISTRATION_FEE_STATUS_ID = "registrationFeeStatusID";
  public static final String WAIVER_ACCEPTED = "WaiverAccepted";
  public static final String LOCATION_EVENT_ID = "locationEventID";
  public static final String TEAM_ID = "TeamID";
  public static final String TEAM_TYPE_ID = "TeamTypeID";
  public static final String TEAM_NAME = "teamName";
  public static final String TEAM_DESCRIPTION = "teamDescription";
  public static final String TEAM_REGISTRATION_STATUS_ID = "teamRegistrationStatusID";
  public static final String TEAM_PAGE_ALIAS = "teamPageAlias";
  public static final String TEAM_CAPTAIN_ID = "teamCaptainID";
  public static final String TEAM_CAPTAIN = "teamCaptain";
  public static final String TEAM_CAPTAIN_EMAIL = "TeamCaptainEmail";
  public static final String TEAM_MEMBER_COUNT = "teamMemberCount";
  public static final String TOTAL_AMOUNT_RAISED = "totalAmountRaised";
  public static final String ONLINE_AMOUNT_RAISED = "onlineAmountRaised";
  public static final String OFFLINE_AMOUNT_RAISED = "offlineAmountRaised";
  public static final String ONLINE_SPONSOR_COUNT = "onlineSponsorCount";
  public static final String OFFLINE_SPONSOR_COUNT = "offlineSponsorCount";
  public static final String FUNDRAISING_GOAL = "fundraisingGoal";
  public static final String THERMOMETER_ENABLED = "thermometerEnabled";
  public static final String THERMOMETER_AMOUNT = "thermometerAmount";
  public static final String THERMOMETER_PERCENTAGE = "thermometerPercentage";
  public static final String PERSONAL_PAGE_URL = "personalPageUrl";
  public static final String SOLICITATION_SUBJECT = "solicitationSubject";
  public static final String SOLICITATION_MESSAGE_TEXT = "solicitationMessageText";

  /**
   * Parses eagerly, so invalid JSON throws here and no object is created.
   */
  public ArtezParticipant(String artezEventJsonString) throws JSONException {
    super(new JSONObject(artezEventJsonString));
  }

  /**
   * Wraps an already parsed object, as done for the participant entry of the combined payload.
   */
  public ArtezParticipant(JSONObject participantJsonObj) {
    super(participantJsonObj);
  }

  /**
   * Identifiers are read through the string lookup, so callers get text and must convert it
   * themselves if they need a number.
   */
  public String getPersonId() {
    return getStringValueOrNull(PERSON_ID);
  }
  
  public String getRegistrationId() {
    return getStringValueOrNull(REGISTRATION_ID);
  }

  public String getFirstName() {
    return getStringValueOrNull(FIRST_NAME);
  }

  public String getMiddleName() {
    return getStringValueOrNull(MIDDLE_NAME);
  }

  public String getLastName() {
    return getStringValueOrNull(LAST_NAME);
  }

  public String getEmailAddress() {
    return getStringValueOrNull(EMAIL_ADDRESS);
  }

  public String getPreferredLanguageCode() {
    return getStringValueOrNull(PREFERRED_LANGUAGE_CODE);
  }

  /**
   * Null if the key is absent, is JSON null, or is not in the wrapper's yyyy-MM-dd'T'HH:mm:ssZ
   * form.
   */
  public Date getRegistrationDate() {
    return getDateValueOrNull(REGISTRATION_DATE);
  }

  /**
   * There are two status keys: this one reads text under RegistrationStatus, while
   * getRegistrationStatusId reads registrationStatusID.
   */
  public String getRegistrationStatus() {
    return getStringValueOrNull(REGISTRATION_STATUS);
  }
  public String getRegistrationStatusId() {
    return getStringValueOrNull(REGISTRATION_STATUS_ID);
  }

  public String getRegistrationTypeID(){
	  return getStringValueOrNull(REGISTRATION_TYPE_ID);
  }
  
  public String getRegistrationFeeStatusID(){
	  return getStringValueOrNull(REGISTRATION_FEE_STATUS_ID);
  }  
  
  /**
   * Reads a JSON boolean through getBooleanValueOrNull rather than the int-to-boolean lookup, so a
   * 0 or 1 stored here makes the lookup fail and yields null.
   */
  public Boolean isWaiverAccepted() {
    return getBooleanValueOrNull(WAIVER_ACCEPTED);
  }

  public String getLocationEventID(){
	  return getStringValueOrNull(LOCATION_EVENT_ID);
  }
  public String getTeamID() {
    return getStringValueOrNull(TEAM_ID);
  }
  
  public String getTeamTypeID(){
	  return getStringValueOrNull(TEAM_TYPE_ID);
  }
  public String getTeamName() {
    return getStringValueOrNull(TEAM_NAME);
  }

  public String getTeamDescription(){
	  return getStringValueOrNull(TEAM_DESCRIPTION);
  }
  
  public String getTeamRegistrationStatusID(){
	  return getStringValueOrNull(TEAM_REGISTRATION_STATUS_ID);
  }
  
  public String getTeamPageAlias() {
    return getStringValueOrNull(TEAM_PAGE_ALIAS);
  }
  
  public String getTeamCaptainId(){
	  return getStringValueOrNull(TEAM_CAPTAIN_ID);
  }
  public String getTeamCaptain() {
    return getStringValueOrNull(TEAM_CAPTAIN);
  }

  public String getTeamCaptainEmail(){
	  return getStringValueOrNull(TEAM_CAPTAIN_EMAIL);
  }
  
  /**
   * Boxed so that an absent count is null rather than 0; unbox it only after a null check.
   */
  public Integer getTeamMemberCount(){
	  return getIntegerValueOrNull(TEAM_MEMBER_COUNT);
  }
  
  /**
   * Total, online and offline amounts are separate keys, and nothing here checks that online plus
   * offline equals the total.
   */
  public Double getTotalAmountRaised() {
    return getDoubleValueOrNull(TOTAL_AMOUNT_RAISED);
  }
  
  public Double getOnlineAmountRaised(){
	  return getDoubleValueOrNull(ONLINE_AMOUNT_RAISED);
  }

  public Double getOfflineAmountRaised(){
	  return getDoubleValueOrNull(OFFLINE_AMOUNT_RAISED);
  }
  
  /**
   * The online and offline sponsor counts are read separately, and each is null on its own when
   * missing.
   */
  public Integer getOnlineSponsorCount(){
	  return getIntegerValueOrNull(ONLINE_SPONSOR_COUNT);
  }
  
  public Integer getOfflineSponsorCount(){
	  return getIntegerValueOrNull(OFFLINE_SPONSOR_COUNT);
  }
  
  public Double getFundraisingGoal() {
    return getDoubleValueOrNull(FUNDRAISING_GOAL);
  }
  
  /**
   * Null, not false, when the flag is absent, so callers must choose their own default.
   */
  public Boolean isThermometerEnabled(){
	  return getBooleanValueOrNull(THERMOMETER_ENABLED);
  }
  
  public Double getThermometerAmount(){
	  return getDoubleValueOrNull(THERMOMETER_AMOUNT);
  }

  /**
   * Returned as stored; no amount-over-goal division is done here.
   */
  public Double getThermometerPercentage(){
	  return getDoubleValueOrNull(THERMOMETER_PERCENTAGE);
  }

  public String getPersonalPageUrl() {
    return getStringValueOrNull(PERSONAL_PAGE_URL);
  }

  public String getSolicitationSubject(){
	  return getStringValueOrNull(SOLICITATION_SUBJECT);
  }
  
  public String getSolicitationMessageText(){
	  return getStringValueOrNull(SOLICITATION_MESSAGE_TEXT);
  }
}
