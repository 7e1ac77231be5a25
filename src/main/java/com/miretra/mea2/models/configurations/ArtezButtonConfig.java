/*
 * Supplies the text used by the ARTEZ login, progress, sharing and donation screens.
 * JsonArtezButtonConfig implements it with a built-in default for every string, so each getter has
 * a value even when the configuration omits it.
 */
package com.miretra.mea2.models.configurations;

public interface ArtezButtonConfig {

	String getArtezLoginHeader();
	
	String getArtezLoginUsernamePlaceholder();
	
	String getArtezLoginPasswordPlaceholder();
	
	String getArtezLoginFooter();

	String getArtezLoginRegister();
	
	String getArtezProgressWelcome();
	
	String getArtezProgressYouRaised();
	
	String getArtezProgressTeamRaised();
	
	String getArtezProgressEventRaised();
	
	/**
	 * In the JSON implementation this is a format pattern, not display text; its default "$%.02f"
	 * formats 12.5 as "$12.50".
	 */
	String getArtezProgressMoneyFormat();
	
	String getArtezProgressAmountRaisedLabel();
	
	String getArtezProgressFundraisingGoalLabel();
	
	String getArtezShareLabel();
	
	String getArtezShareEmailForParticipantButton();
	
	String getArtezShareEmailForTeamButton();
	
	String getArtezShareFacebookButton();

	String getArtezShareTwitterButton();
	
	String getArtezDonateLabel();
	
	String getArtezDonateFromParticipant();
	
	String getArtezGetSponsorsTitle();
	
	String getArtezDonateFromTeam();
	
	String getArtezMyProgressTitle();
	
	String getArtezTeamProgressTitle();
	
}
