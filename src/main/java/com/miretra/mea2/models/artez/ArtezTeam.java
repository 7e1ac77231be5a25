/*
 * Wraps one team record from the ARTEZ service as JSON and exposes its fields as typed getters.
 * Each getter passes one of the key constants below to an inherited ArtezJsonWrapper helper chosen
 * by the value type: String, Double, Integer or Boolean. The getters hold no state of their own
 * beyond the JSON object handed to the superclass. Because every return type is boxed, callers
 * must be ready for a null result rather than a primitive default.
 */
package com.miretra.mea2.models.artez;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for JSON objects that hold ARTEZ team data.
 */


public class ArtezTeam extends ArtezJsonWrapper{
	/**
	 * These constants are the exact JSON key names looked up by the getters. JSONObject keys are
	 * case-sensitive, so the lowercase "solicitation" in the first two must stay as written or
	 * those lookups will no longer match the incoming data.
	 */
	public static final String TEAM_SOLICITATION_MESSAGE_TEXT = "TeamsolicitationMessageText";
	public static final String TEAM_SOLICITATION_SUBJECT = "TeamsolicitationSubject";
	public static final String TEAM_PAGE_URL = "TeamPageUrl";
	public static final String TEAM_PAGE_ALIAS = "TeamPageAlias";
	public static final String TEAM_THERMOMETER_PERCENTAGE = "TeamThermometerPercentage";
	public static final String TEAM_THERMOMETER_AMOUNT = "TeamThermometerAmount";
	public static final String TEAM_THERMOMETER_ENABLED = "TeamThermometerEnabled";
	public static final String TEAM_AMOUNT_RAISED = "TeamAmountRaised";
	public static final String TEAM_OFFLINE_SPONSORS_COUNT = "TeamOfflineSponsorsCount";
	public static final String TEAM_AMOUNT_RAISED_OFFLINE = "TeamAmountRaisedOffline";
	public static final String TEAM_ONLINE_SPONSORS_COUNT = "TeamOnlineSponsorsCount";
	public static final String TEAM_ONLINE_AMOUNT_RAISED = "TeamOnlineAmountRaised";
	public static final String TEAM_MEMBER_COUNT = "TeamMemberCount";
	public static final String TEAM_GOAL = "TeamGoal";
	public static final String TEAM_CAPTAIN_EMAIL = "TeamCaptainEmail";
	public static final String TEAM_CAPTAIN_NAME = "TeamCaptainName";
	public static final String TEAM_CAPTAIN_ID = "TeamCaptainId";
	public static final String TEAM_DESCRIPTION = "TeamDescription";
	public static final String TEAM_NAME = "TeamName";
	public static final String TEAM_REGISTRATION_STATUS = "TeamRegistrationStatus";
	public static final String TEAM_TYPE_ID = "TeamTypeId";
	public static final String TEAM_ID = "TeamId";
	/**
	 * Parses the raw text first; malformed JSON makes the JSONObject constructor throw
	 * JSONException before any wrapper exists.
	 */
	public ArtezTeam(String artezTeamJsonString) throws JSONException{
		super(new JSONObject(artezTeamJsonString));
	}
	/**
	 * Use this constructor when the team object is already parsed, for example as an element taken
	 * from a larger response.
	 */
	public ArtezTeam(JSONObject teamJsonObj){
		super(teamJsonObj);
	}
	public String getTeamsolicitationMessageText(){
		return this.getStringValueOrNull(TEAM_SOLICITATION_MESSAGE_TEXT);
	}
	public String getTeamsolicitationSubject(){
		return this.getStringValueOrNull(TEAM_SOLICITATION_SUBJECT);
	}
	public String getTeamPageUrl(){
		return this.getStringValueOrNull(TEAM_PAGE_URL);
	}
	public String getTeamPageAlias(){
		return this.getStringValueOrNull(TEAM_PAGE_ALIAS);
	}
	/**
	 * The thermometer fields and all money amounts come back as Double, so whole and fractional
	 * values share one type.
	 */
	public Double getTeamThermometerPercentage(){
		return this.getDoubleValueOrNull(TEAM_THERMOMETER_PERCENTAGE);
	}
	public Double getTeamThermometerAmount(){
		return this.getDoubleValueOrNull(TEAM_THERMOMETER_AMOUNT);
	}
	/**
	 * Uses the is-prefix and a Boolean, so a missing flag can surface as null, distinct from
	 * false.
	 */
	public Boolean isTeamThermometerEnabled(){
		return this.getBooleanValueOrNull(TEAM_THERMOMETER_ENABLED);
	}
	public Double getTeamAmountRaised(){
		return this.getDoubleValueOrNull(TEAM_AMOUNT_RAISED);
	}
	/**
	 * Sponsor and member counts are read as Integer, not Double.
	 */
	public Integer getTeamOfflineSponsorsCount(){
		return this.getIntegerValueOrNull(TEAM_OFFLINE_SPONSORS_COUNT);
	}
	public Double getTeamAmountRaisedOffline(){
		return this.getDoubleValueOrNull(TEAM_AMOUNT_RAISED_OFFLINE);
	}
	public Integer getTeamOnlineSponsorsCount(){
		return this.getIntegerValueOrNull(TEAM_ONLINE_SPONSORS_COUNT);
	}
	public Double getTeamOnlineAmountRaised(){
		return this.getDoubleValueOrNull(TEAM_ONLINE_AMOUNT_RAISED);
	}
	public Integer getTeamMemberCount(){
		return this.getIntegerValueOrNull(TEAM_MEMBER_COUNT);
	}
	public Double getTeamGoal(){
		return this.getDoubleValueOrNull(TEAM_GOAL);
	}
	public String getTeamCaptainEmail(){
		return this.getStringValueOrNull(TEAM_CAPTAIN_EMAIL);
	}
	public String getTeamCaptainName(){
		return this.getStringValueOrNull(TEAM_CAPTAIN_NAME);
	}
	public String getTeamCaptainId(){
		return this.getStringValueOrNull(TEAM_CAPTAIN_ID);
	}
	public String getTeamDescription(){
		return this.getStringValueOrNull(TEAM_DESCRIPTION);
	}
	public String getTeamName(){
		return this.getStringValueOrNull(TEAM_NAME);
	}
	public String getTeamRegistrationStatus(){
		return this.getStringValueOrNull(TEAM_REGISTRATION_STATUS);
	}
	public String getTeamTypeId(){
		return this.getStringValueOrNull(TEAM_TYPE_ID);
	}
	public String getTeamId(){
		return this.getStringValueOrNull(TEAM_ID);
	}
}
