/*
 * Implements CheckinInfo over a JSON object, reading string fields through the inherited getString
 * helpers. Coordinates arrive as strings and are parsed here, with NaN standing for an absent or
 * unparsable value.
 */
package com.miretra.mea2.models.checkin;

import android.util.Log;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonCheckinInfo
extends AbstractJsonObject
implements CheckinInfo {

	private static final String TAG = JsonCheckinInfo.class.getCanonicalName();
	
	public JsonCheckinInfo(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public String getId() {
		return getString("id");
	}
	
	@Override
	public String getFacebookId() {
		// Reads the identityId key, whatever the method name suggests.
		return getString("identityId");
	}

	@Override
	public String getLabel() {
		return getString("label");
	}
	
	@Override
	public double getLatitude() {
		// NaN is the result when the key is absent or unparsable; NaN never equals itself, so
		// callers must test it with Double.isNaN.
		double latitude = Double.NaN;
		
		String latitudeString = getString("latitude", null);
		if (latitudeString != null) {
			try {
				// For example, "45.5" gives 45.5, while "abc" is logged and NaN is returned.
				latitude = Double.parseDouble(latitudeString);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Not a valid latitude value: " + latitudeString, e);
			}
		}
		
		return latitude;
	}
	
	@Override
	public double getLongitude() {
		double longitude = Double.NaN;
		
		String longitudeString = getString("longitude", null);
		if (longitudeString != null) {
			try {
				longitude = Double.parseDouble(longitudeString);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Not a valid longitude value: " + longitudeString, e);
			}
		}
		
		return longitude;
	}
	
}
