/*
 * Read-only view of a check-in: identifiers, label and coordinates.
 */
package com.miretra.mea2.models.checkin;

public interface CheckinInfo {

	String getId();
	
	String getFacebookId();
	
	String getLabel();
	
	double getLatitude();
	
	double getLongitude();
	
}
