/*
 * Plays one song at a time for the activity and keeps a MediaPlayer in step with a position the
 * caller supplies. Each continuePlayingSong call with a new path releases the old player and loads
 * the new song through loadSongFile. Loading tries a raw resource, then an asset, then the current
 * score folder. Every call then seeks if the player has drifted, and starts or stops it. Pause,
 * volume and stop all act on the same shared player field.
 */
package com.sellelor.lib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.sellelor.lib.activity.WhamActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WhamMediaPlayer {
	
	/**
	 * Counts seeks since the current song was loaded; once it reaches 5, drifts between 100 and
	 * 500 ms no longer cause a seek.
	 */
	public int songSeekCount = 0;
	public MediaPlayer songPlayer;
	public boolean songPaused;
	/**
	 * Reset to 1.0 for each new song; a volume of 0 or less makes continuePlayingSong skip seeking
	 * and starting.
	 */
	public double songVolume;
	public String lastSongPath;
	private final WhamActivity whamActivity;
	
	
	public WhamMediaPlayer(WhamActivity whamActivity) {
		this.whamActivity = whamActivity;
	}
 
	public void continuePlayingSong(String path, double songPosition) {
		// Only a missing player or a changed path reloads. After a failed load the player stays
		// null, so the next call with the same path tries loading again.
		if (songPlayer == null || !path.equals(lastSongPath)) {
			Log.e("ShowActivity", "Trying to play song " + path + " at "
					+ songPosition);
			if (songPlayer != null) {
				songPlayer.stop();
				songPlayer.release();
			}
			songPlayer = null;
			
			lastSongPath = path;
			songVolume = 1.0;
			try {
				loadSongFile(path);
			} catch (Exception e) {
				Log.e("WhamActivity", "Could not load " + path, e);
				if (songPlayer != null) {
					songPlayer.release();
				}
				songPlayer = null;
			}
			songPaused = false;
			songSeekCount = 0;
		}

		if (songPlayer != null && (songVolume > 0)) {
			// The position is in seconds, e.g. 12.5 becomes 12500 ms.
			int songSeekMilliseconds = (int) (songPosition * 1000);
			int currentPositionInMilliseconds = 0;
			try {
				currentPositionInMilliseconds = songPlayer.getCurrentPosition();
			} catch (Exception e) {
				// ignored, keep position 0
			}
			int diffInMilliseconds = Math.abs(currentPositionInMilliseconds
					- songSeekMilliseconds);

			// A drift over 500 ms always seeks, and a drift over 100 ms seeks only while fewer
			// than 5 seeks have happened. For example, a target of 12.5 s with the player at 12.3
			// s seeks for the first five such calls, then is left alone.
			if (diffInMilliseconds > 500
					|| (diffInMilliseconds > 100 && songSeekCount < 5)) {
				songPlayer.seekTo(songSeekMilliseconds);
				songSeekCount++;
			}
			// The player starts only if the target is before the end, it is idle and pauseSong
			// hasn't paused it; a target at or past the duration stops it.
			if (songSeekMilliseconds < songPlayer.getDuration()
					&& !songPlayer.isPlaying() && !songPaused) {
				songPlayer.start();
			} else if (songSeekMilliseconds >= songPlayer.getDuration()) {
				songPlayer.stop();
			}
		}
	}
	
	public void loadSongFile(String songPath) throws IOException {
		Log.i("WhamActivity", "Loading song file " + songPath);
		// remove extension (requires regex)
		String songPathWithoutExtension = songPath.replaceAll("\\.[^.]+$", "");
		// The extension-stripped path, e.g. "intro" from "intro.mp3", is matched against raw
		// resource names, while an all-digit path such as "42" skips that lookup and goes to
		// assets.
		boolean isNumeric = songPath.matches("-?\\d+");

		// load this song from resources if a raw identifier with this name
		// exists
		int res = isNumeric ? 0 : whamActivity.getResources().getIdentifier(
				songPathWithoutExtension, "raw", whamActivity.getPackageName());

		if (res != 0) {
			Log.i("WhamActivity",
					"Loading song from resources: " + songPath + " - " + res);
			// create returns a prepared player or null; on null only a log follows, and no
			// exception reaches the caller.
			songPlayer = MediaPlayer
					.create(whamActivity, res);
			if (songPlayer != null) {
				songPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			if (songPlayer == null) {
				Log.e("ShowActivity",
						"Could not load song from resources: " + songPath
								+ " (" + songPathWithoutExtension + ")");
			} else {
				Log.i("ShowActivity", "Loaded song from resources: " + songPath
						+ " (" + songPathWithoutExtension + ")");
			}
		} else {
			// try loading from assets
			songPlayer = new MediaPlayer();
			songPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				// openFd reads the asset through a file descriptor, which needs the asset stored
				// uncompressed in the package.
				AssetFileDescriptor afd = whamActivity.getAssets().openFd(songPath);
				songPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				songPlayer.prepare();
				Log.i("ShowActivity", "Loaded song from assets: " + songPath);
			} catch (Exception ex) {
				// fall back to the folder of the current score
				Log.i("WhamActivity", "Error loading asset " + songPath, ex);
				  
				if (whamActivity.getShowController() != null) {
					String folder = whamActivity.getShowController().getFolderForCurrentSongOrPreview();
					Log.i("WhamActivity", "Attempting to load from score folder: " + folder);
					// An empty folder string means no score folder, so the asset's failure stands.
					if (folder.length() > 0) {
						File fullPath = new File(folder, songPath);
						Log.i("WhamActivity", "Loading audio file: " + fullPath);
						// The player keeps its own copy of the descriptor, so the stream is closed.
						FileInputStream fis = new FileInputStream(fullPath);
						try {
							songPlayer.setDataSource(fis.getFD());
						} finally {
							fis.close();
						}
						songPlayer.prepare();
					} else {
						// With an empty folder the asset's exception propagates, and
						// continuePlayingSong then releases the partly set-up player.
						throw ex;
					}
				} else {
					// Without a show controller there is no folder to fall back on, so the asset's
					// exception propagates.
					throw ex;
				}
			}
		}
	}

	/**
	 * Ignored while no player exists, so songVolume keeps its old value until a song is loaded.
	 */
	public void setSongVolume(double volume) {
		if (songPlayer != null) {
			songVolume = volume;
			songPlayer.setVolume((float) volume, (float) volume);
		}
	}

	public void pauseSong(boolean pause) {
		Log.e("ShowActivity", "Trying to pause song: " + pause);
		if (songPlayer != null) {
			// Each branch acts only on a real state change; songPaused stops continuePlayingSong
			// from restarting a song paused here.
			if (pause && songPlayer.isPlaying()) {
				songPaused = true;
				songPlayer.pause();
				Log.e("ShowActivity", "Paused song");
			} else if (!pause && !songPlayer.isPlaying()) {
				songPaused = false;
				songPlayer.start();
				Log.e("ShowActivity", "Unpaused song");
			}
		}
	}
	
	public void stopSong() {
		Log.e("ShowActivity", "Trying to stop songs");
		if (songPlayer != null) {
			// Clearing the field makes the next continuePlayingSong call reload, even for the same
			// path.
			songPlayer.stop();
			songPlayer.release();
			songPlayer = null;
		}
	}
}
