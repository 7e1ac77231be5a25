/*
 * Forwards each bridge call to a WhamActivity. setWhamActivity must be called first; until then
 * the direct forwarders throw NullPointerException, while processCommand and isPlayingScore catch
 * and log it.
 */
package com.sellelor.lib.activity;

import android.util.Log;

public class MyUnannotatedJavascriptInterface {
	private WhamActivity activity;
	
	public void setWhamActivity(WhamActivity activity) {
		this.activity = activity;
	}
	
	public void enableLED(boolean enabled) {
		activity.enableLED(enabled);
	}
	
	public void enableHomeMode(boolean enabled) {
		activity.enableHomeMode(enabled);
	}
	
	public void quitShowMode() {
		activity.quitShowMode();
	}
	
	public void continuePlayingSong(String song,double position) {
		activity.continuePlayingSong(song, position);
	}
	
	public void setSongVolume(double vol) {
		activity.setSongVolume(vol);
	}
	
	public void showTrueThrushDialog() {
		activity.showTrueThrushDialog();
	}
	
	public void isPlayingScore(boolean playing) {
		// Encoded as text, e.g. true becomes "isPlayingScore:true", so failures are only logged.
		processCommand("isPlayingScore:"+playing);
	}
	
	public void processReturnValue(int id, String returnValue) {
		activity.processJsReturnValue(id, returnValue);
	}
	
	public void showWhamInfoDialog() {
		activity.showWhamInfoDialog();
	}
		
	public void processCommand(String parameters) {
		// Any exception from the activity is caught and logged at info level with the raw
		// parameters, so it never propagates back to the caller.
		try {
			activity.processCommand(parameters);
		}
		catch (Exception e) {
			Log.i("WhamActivity", "Error: "+parameters, e);
		}
	}
}
