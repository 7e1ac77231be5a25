package com.miretra.mea2.models.client;

/**
 * Holds information about the current version of the app that has been deployed and information about the message to be displayed on update (including the title, the message, and the download URL).
 */
public interface AndroidUpdateInfo {

	/**
	 * Numeric fields are primitive longs, so none of them can signal absence by null.
	 */
	long getId();
	
	String getVersion();
	
	String getDownloadUrl();
	
	String getDeploymentPackage();
	
	/**
	 * Version code is a number that can be compared for ordering, unlike the free-form version
	 * string.
	 */
	long getVersionCode();
	
	String getUpdateMessageTitle();
	
	String getUpdateMessageBody();
	
}
