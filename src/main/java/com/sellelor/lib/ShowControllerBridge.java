/*
 * Declares the calls a show controller makes back into its host. These cover song playback and
 * volume, light opacity and brightness, vibration, the accelerometer and Pd. They also cover
 * loading the light-show page, evaluating script in it and loading files.
 */
package com.sellelor.lib;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

public interface ShowControllerBridge {

	public void setOpacity(String lightName, double percentOn);

	public void continuePlayingSong(String url, double position);

	public void enableHomeMode(boolean enabled);

	public String evalJs(String js, boolean wantsReturnValue);

	public byte[] loadFile(String url) throws FileNotFoundException;

	public void loadLightshowHtml(String path, boolean forceReload) throws MalformedURLException;

	public void pauseSong(boolean paused);

	public void quitShowMode();

	public void setSongVolume(double volume);

	public void startAccelerometer();

	public void startPd();

	public void stopAccelerometer();

	public void stopPd();

	public void stopSong();

	public void updateBrightness(double percentBrightness);

	public void vibratePhone();

	public void showTrueThrushDialog();
	
}
