/*
 * Holds one process-wide registry, created lazily by getInstance, that maps song numbers to each
 * song's location kind and path. addSong stores a song under the lock, then notifies each
 * registered listener. Listeners are held weakly, so one with no other references drops out
 * without removeListener. The registry also keeps the demo song number and calibration-tone asset
 * path, and passes update checks to FFTEngine.
 */
package com.sellelor.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the registered songs, the demo settings and the listeners notified
 * when songs are added.
 */
public class WhamController {
	private static WhamController instance;
	private Context context;
	
	public static class Song {
		public final SongLocation location;
		public final String path;
		public Song(SongLocation location, String path) {
			this.location = location;
			this.path = path;
		}
	}
	
	private final Map<Integer, Song> songs = new HashMap<Integer, Song>();
	/**
	 * Weak keys with throwaway values act as a weak set of listeners.
	 */
	private final Map<WhamControllerListener, String> listeners = new WeakHashMap<WhamControllerListener, String>();
	
	public synchronized static WhamController getInstance(Context context) {
		// Later calls ignore their context and return the instance made with the first one.
		if (instance == null) {
			instance = new WhamController(context);
		} 
		
		return instance;
	}
	
	/**
	 * Stays -1 until setDemoSongNumber is called.
	 */
	private int demoSongNumber = -1;
	private String demoCalibrationToneAssetPath = null;
	
	private WhamController(Context context) {
		this.context = context;
	}
	
	public enum SongLocation {
		ASSETS,
		SCORES,
		ABSOLUTE_PATH
	}
	
	public void addSong(int songNumber, SongLocation location, String path) {
		synchronized (this) {
			// Re-adding a number replaces the earlier song, and listeners are still notified.
			songs.put(songNumber, new Song(location, path));
		}
		//notify listeners
		for (WhamControllerListener listener : listeners.keySet()) {
			// Notification runs outside the lock, so a listener can call the synchronized getters
			// without blocking.
			if (listener != null)
				listener.songAdded(this, songNumber);
		}
	}
	
	public synchronized Set<Integer> getSongNumbers() {
		// A copy is returned so callers can iterate it while songs are being added.
		Set<Integer> songs = new HashSet<Integer>();
		songs.addAll(this.songs.keySet());
		return songs;
	}
	
	public synchronized Song getSong(int songNumber) {
		return songs.get(songNumber);
	}
	
	public synchronized void addListener(WhamControllerListener listener) {
		listeners.put(listener, "");
	}
	
	public synchronized void removeListener(WhamControllerListener listener) {
		listeners.remove(listener);
	}

	public void setDemoSongNumber(int demoSong) {
		this.demoSongNumber = demoSong;
	}
	
	public void setDemoCalibrationToneAssetPath(String filename) {
		this.demoCalibrationToneAssetPath = filename;
	}
	
	public int getDemoSongNumber() {
		return demoSongNumber;
	}
	
	public String getDemoCalibrationToneAssetPath() {
		return demoCalibrationToneAssetPath;
	}
	
	public void checkForUpdates() {
		FFTEngine.getInstance(context).checkForUpdates();
	}
}
