/*
 * Callback that WhamController runs after each addSong, passing the added number.
 */
package com.sellelor.lib;

public interface WhamControllerListener {
	public void songAdded(WhamController sender, int songNumber);
	
}
