/*
 * Exposes the parent class's bridge methods to WebView JavaScript by redeclaring each one with
 * @JavascriptInterface, which newer Android versions require before script may call a method.
 * Every override only delegates to the superclass, so behaviour lives there.
 */
package com.sellelor.lib.activity;

import android.webkit.JavascriptInterface;

public class MyAnnotatedJavascriptInterface extends MyUnannotatedJavascriptInterface {
	
	@Override
	@JavascriptInterface
	public void enableLED(boolean on) {
		super.enableLED(on);
	}
	
	@Override
	@JavascriptInterface
	public void enableHomeMode(boolean enabled) {
		super.enableHomeMode(enabled);
	}
	
	@Override
	@JavascriptInterface
	public void quitShowMode() {
		super.quitShowMode();
	}
	
	@Override
	@JavascriptInterface
	public void continuePlayingSong(String filename, double position) {
		super.continuePlayingSong(filename, position);
	}
	
	@Override
	@JavascriptInterface
	public void setSongVolume(double vol) {
		super.setSongVolume(vol);
	}
	
	@Override
	@JavascriptInterface
	public void showTrueThrushDialog() {
		super.showTrueThrushDialog();
	}
	
	@Override
	@JavascriptInterface
	public void isPlayingScore(boolean isScore) {
		super.isPlayingScore(isScore);
	}
	
	@Override
	@JavascriptInterface
	public void processReturnValue(int id, String returnValue) {
		super.processReturnValue(id, returnValue);
	}
	
	@Override
	@JavascriptInterface
	public void showWhamInfoDialog() {
		super.showWhamInfoDialog();
	}
	
	@Override
	@JavascriptInterface
	public void processCommand(String parameters) {
		// Exceptions from the activity are logged by the parent, not returned to the script.
		super.processCommand(parameters);
	}
}
