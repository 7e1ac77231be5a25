/*
 * Implements ArtezButtonConfig over a configuration JSON object. Each getter pairs one key
 * constant with its DEFAULT_ constant and passes both to the inherited getString(key, default), so
 * a configuration only needs the keys it overrides. Two kinds of default are not plain text: some
 * contain #{...} tags that are left literally in the string for the caller to replace, and some
 * are String.format patterns that need a numeric argument. All the constants are public static and
 * not final, so reassigning one changes what every instance returns from then on.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonArtezButtonConfig
extends AbstractJsonObject
implements ArtezButtonConfig {

	/**
	 * Keys expected in the configuration JSON; they must match its spelling exactly, including the
	 * camel case.
	 */
	public static String ARTEZ_LOGIN_HEADER = "artezLoginHeader";
	public static String ARTEZ_LOGIN_USERNAME_PLACEHOLDER = "artezLoginUsernamePlaceholder";
	public static String ARTEZ_LOGIN_PASSWORD_PLACEHOLDER = "artezLoginPasswordPlaceholder";
	public static String ARTEZ_LOGIN_FOOTER = "artezLoginFooter";
	public static String ARTEZ_LOGIN_REGISTER = "artezLoginRegister";
	public static String ARTEZ_PROGRESS_WELCOME = "artezProgressWelcome";
	public static String ARTEZ_PROGRESS_YOU_RAISED = "artezProgressYouRaised";
	public static String ARTEZ_PROGRESS_TEAM_RAISED = "artezProgressTeamRaised";
	public static String ARTEZ_PROGRESS_EVENT_RAISED = "artezProgressEventRaised";
	public static String ARTEZ_PROGRESS_MONEY_FORMAT = "artezProgressMoneyFormat";
	public static String ARTEZ_PROGRESS_AMOUNT_RAISED_LABEL = "artezProgressAmountRaisedLabel";
	public static String ARTEZ_PROGRESS_FUNDRAISING_GOAL_LABEL = "artezProgressFundraisingGoalLabel";
	public static String ARTEZ_SHARE_LABEL = "artezShareLabel";
	public static String ARTEZ_SHARE_EMAIL_FOR_PARTICIPANT_BUTTON = "artezShareEmailForParticipantButton";
	public static String ARTEZ_SHARE_EMAIL_FOR_TEAM_BUTTON = "artezShareEmailForTeamButton";
	public static String ARTEZ_SHARE_FACEBOOK_BUTTON = "artezShareFacebookButton";
	public static String ARTEZ_SHARE_TWITTER_BUTTON = "artezShareTwitterButton";
	public static String ARTEZ_DONATE_LABEL = "artezDonateLabel";
	public static String ARTEZ_DONATE_FROM_PARTICIPANT = "artezDonateFromParticipant";
	public static String ARTEZ_GET_SPONSORS_TITLE = "artezGetSponsorsTitle";
	public static String ARTEZ_DONATE_FROM_TEAM = "artezDonateFromTeam";
	public static String ARTEZ_MY_PROGRESS_TITLE = "artezMyProgressTitle";
	public static String ARTEZ_TEAM_PROGRESS_TITLE = "artezTeamProgressTitle";
	
	/**
	 * Placeholder tags embedded in defaults. Nothing in this class substitutes them, so they reach
	 * the caller verbatim.
	 */
	public static String TAG_PARTICIPANT_FIRST_NAME = "#{participantFirstName}";
	public static String TAG_EVENT_NAME = "#{eventName}";
	
	public static String DEFAULT_ARTEZ_LOGIN_HEADER = "Please enter your credentials";
	public static String DEFAULT_ARTEZ_LOGIN_USERNAME_PLACEHOLDER = "Username";
	public static String DEFAULT_ARTEZ_LOGIN_PASSWORD_PLACEHOLDER = "Password";
	public static String DEFAULT_ARTEZ_LOGIN_FOOTER = "Tap \"Done\" to login";
	public static String DEFAULT_ARTEZ_LOGIN_REGISTER = "Register";
	/**
	 * Yields "Welcome, #{participantFirstName}" until the caller swaps in the participant's first
	 * name.
	 */
	public static String DEFAULT_ARTEZ_PROGRESS_WELCOME = "Welcome, " + TAG_PARTICIPANT_FIRST_NAME;
	/**
	 * Needs one double argument: 42.6 prints "You have raised 43% of your goal." The %.0f rounds
	 * to whole percent, and %% prints a literal percent sign.
	 */
	public static String DEFAULT_ARTEZ_PROGRESS_YOU_RAISED = "You have raised %.0f%% of your goal.";
	/**
	 * Same pattern as above, with one double for the team's percentage.
	 */
	public static String DEFAULT_ARTEZ_PROGRESS_TEAM_RAISED = "Your team has raised %.0f%% of your goal.";
	/**
	 * Carries the event-name tag and expects the amount to be shown separately, for example with
	 * the money format.
	 */
	public static String DEFAULT_ARTEZ_PROGRESS_EVENT_RAISED = "So far " + TAG_EVENT_NAME + " has raised";
	/**
	 * The argument must be a floating-point value: 1234.5 prints "$1234.50", while passing an
	 * Integer makes String.format throw IllegalFormatConversionException.
	 */
	public static String DEFAULT_ARTEZ_PROGRESS_MONEY_FORMAT = "$%.02f";
	public static String DEFAULT_ARTEZ_PROGRESS_AMOUNT_RAISED_LABEL = "RAISED:";
	public static String DEFAULT_ARTEZ_PROGRESS_FUNDRAISING_GOAL_LABEL = "GOAL:";
	public static String DEFAULT_ARTEZ_SHARE_LABEL = "Spread the word";
	public static String DEFAULT_ARTEZ_SHARE_EMAIL_FOR_PARTICIPANT_BUTTON = "Sponsor Me";
	public static String DEFAULT_ARTEZ_SHARE_EMAIL_FOR_TEAM_BUTTON = "Join My Team";
	public static String DEFAULT_ARTEZ_SHARE_FACEBOOK_BUTTON = "Facebook";
	public static String DEFAULT_ARTEZ_SHARE_TWITTER_BUTTON = "Twitter";
	public static String DEFAULT_ARTEZ_DONATE_LABEL = "Donate";
	public static String DEFAULT_ARTEZ_DONATE_FROM_PARTICIPANT = "Please Donate";
	public static String DEFAULT_ARTEZ_GET_SPONSORS_TITLE = "Get Sponsors!";
	public static String DEFAULT_ARTEZ_DONATE_FROM_TEAM = "Please Donate to my Team";
	public static String DEFAULT_ARTEZ_MY_PROGRESS_TITLE = "My Progress";
	public static String DEFAULT_ARTEZ_TEAM_PROGRESS_TITLE = "My Team's Progress";
	
	public JsonArtezButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public String getArtezLoginHeader() {
		// Every getter below follows this shape, with its own key and default as the second
		// argument.
		return getString(ARTEZ_LOGIN_HEADER, DEFAULT_ARTEZ_LOGIN_HEADER);
	}
	
	@Override
	public String getArtezLoginUsernamePlaceholder() {
		return getString(ARTEZ_LOGIN_USERNAME_PLACEHOLDER, DEFAULT_ARTEZ_LOGIN_USERNAME_PLACEHOLDER);
	}
	
	@Override
	public String getArtezLoginPasswordPlaceholder() {
		return getString(ARTEZ_LOGIN_PASSWORD_PLACEHOLDER, DEFAULT_ARTEZ_LOGIN_PASSWORD_PLACEHOLDER);
	}
	
	@Override
	public String getArtezLoginFooter() {
		return getString(ARTEZ_LOGIN_FOOTER, DEFAULT_ARTEZ_LOGIN_FOOTER);
	}

	@Override
	public String getArtezLoginRegister() {
		return getString(ARTEZ_LOGIN_REGISTER, DEFAULT_ARTEZ_LOGIN_REGISTER);
	}
	
	@Override
	public String getArtezProgressWelcome() {
		return getString(ARTEZ_PROGRESS_WELCOME, DEFAULT_ARTEZ_PROGRESS_WELCOME);
	}
	
	@Override
	public String getArtezProgressYouRaised() {
		// A configured replacement should keep exactly one floating-point conversion, because the
		// caller formats it with a number.
		return getString(ARTEZ_PROGRESS_YOU_RAISED, DEFAULT_ARTEZ_PROGRESS_YOU_RAISED);
	}
	
	@Override
	public String getArtezProgressTeamRaised() {
		return getString(ARTEZ_PROGRESS_TEAM_RAISED, DEFAULT_ARTEZ_PROGRESS_TEAM_RAISED);
	}
	
	@Override
	public String getArtezProgressEventRaised() {
		return getString(ARTEZ_PROGRESS_EVENT_RAISED, DEFAULT_ARTEZ_PROGRESS_EVENT_RAISED);
	}
	
	@Override
	public String getArtezProgressMoneyFormat() {
		// Returns a pattern, not a label, so a configured value must still accept one
		// floating-point argument.
		return getString(ARTEZ_PROGRESS_MONEY_FORMAT, DEFAULT_ARTEZ_PROGRESS_MONEY_FORMAT);
	}
	
	@Override
	public String getArtezProgressAmountRaisedLabel() {
		return getString(ARTEZ_PROGRESS_AMOUNT_RAISED_LABEL, DEFAULT_ARTEZ_PROGRESS_AMOUNT_RAISED_LABEL);
	}
	
	@Override
	public String getArtezProgressFundraisingGoalLabel() {
		return getString(ARTEZ_PROGRESS_FUNDRAISING_GOAL_LABEL, DEFAULT_ARTEZ_PROGRESS_FUNDRAISING_GOAL_LABEL);
	}
	
	@Override
	public String getArtezShareLabel() {
		return getString(ARTEZ_SHARE_LABEL, DEFAULT_ARTEZ_SHARE_LABEL);
	}
	
	@Override
	public String getArtezShareEmailForParticipantButton() {
		return getString(ARTEZ_SHARE_EMAIL_FOR_PARTICIPANT_BUTTON, DEFAULT_ARTEZ_SHARE_EMAIL_FOR_PARTICIPANT_BUTTON);
	}
	
	@Override
	public String getArtezShareEmailForTeamButton() {
		return getString(ARTEZ_SHARE_EMAIL_FOR_TEAM_BUTTON, DEFAULT_ARTEZ_SHARE_EMAIL_FOR_TEAM_BUTTON);
	}
	
	@Override
	public String getArtezShareFacebookButton() {
		return getString(ARTEZ_SHARE_FACEBOOK_BUTTON, DEFAULT_ARTEZ_SHARE_FACEBOOK_BUTTON);
	}

	@Override
	public String getArtezShareTwitterButton() {
		return getString(ARTEZ_SHARE_TWITTER_BUTTON, DEFAULT_ARTEZ_SHARE_TWITTER_BUTTON);
	}
	
	@Override
	public String getArtezDonateLabel() {
		return getString(ARTEZ_DONATE_LABEL, DEFAULT_ARTEZ_DONATE_LABEL);
	}
	
	@Override
	public String getArtezDonateFromParticipant() {
		 // Returns the default text "Please Donate" unless the configuration overrides it.
		 return getString(ARTEZ_DONATE_FROM_PARTICIPANT, DEFAULT_ARTEZ_DONATE_FROM_PARTICIPANT);
	}
	
	@Override
	public String getArtezGetSponsorsTitle() {
		return getString(ARTEZ_GET_SPONSORS_TITLE, DEFAULT_ARTEZ_GET_SPONSORS_TITLE);
	}
	
	@Override
	public String getArtezDonateFromTeam() {
		// This is the team counterpart of the participant donate message, with its own key and
		// default.
		return getString(ARTEZ_DONATE_FROM_TEAM, DEFAULT_ARTEZ_DONATE_FROM_TEAM);
	}
	
	@Override
	public String getArtezMyProgressTitle() {
		return getString(ARTEZ_MY_PROGRESS_TITLE, DEFAULT_ARTEZ_MY_PROGRESS_TITLE);
	}
	
	@Override
	public String getArtezTeamProgressTitle() {
		return getString(ARTEZ_TEAM_PROGRESS_TITLE, DEFAULT_ARTEZ_TEAM_PROGRESS_TITLE);
	}
	
}
