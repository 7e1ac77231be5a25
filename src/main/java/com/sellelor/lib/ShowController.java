/*
 * Declares what a show controller offers: playing numbered scores at a song position, pausing the
 * show or its audio, and reacting to hint pixels, commands and accelerometer readings.
 */
package com.sellelor.lib;

/**
 * Controls the show. Controls playing scores, and interacts with the webview.
 */
public interface ShowController {
	public boolean isPlayingScore();
	
	public void reset();
	
	public void processHintPixel(int hintPixel);
	
	public void playScore(int scoreNumber, double songPosition);	
	
	public void updateEverything();
	
    public void processCommand(String commandData);
    
    public void pause(boolean state);
    
	public void handleAccelerometer(float xG, float yG, float zG);
	
	public String getFolderForCurrentSongOrPreview();

	public void addJsSong(int songNumber, String jsPath, String checkpoint);
	
	public void pauseAudio(boolean pause);
}
