/*
 * Sets up process-wide state at startup: it keeps the application context for static access and
 * registers the song scores with WhamController by number, making song 8 the demo along with its
 * calibration tone asset. On low memory it passes a checkpoint through StaticJniBridge.
 */
package com.sellelor.lib;

import android.app.Application;
import android.content.Context;

import com.sellelor.lib.WhamController.SongLocation;

public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		MyApplication.context = getApplicationContext();

		WhamController wc = WhamController.getInstance(this);

		wc.addSong(1, SongLocation.SCORES, "wetWings.js");
		wc.addSong(2, SongLocation.SCORES, "trueThrushRadio.js");
		wc.addSong(3, SongLocation.SCORES, "ohio.js");
		wc.addSong(4, SongLocation.SCORES, "trueThrushFull.js");
		wc.addSong(5, SongLocation.SCORES, "usaI.js");

		wc.addSong(7, SongLocation.SCORES, "trueThrushDemoNoSound.js");
		wc.addSong(8, SongLocation.SCORES, "trueThrushDemo.js");

		wc.setDemoSongNumber(8);
		wc.setDemoCalibrationToneAssetPath("demoToneMono16.wav");
	}

	public static Context getContext() {
		return MyApplication.context;
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        StaticJniBridge.passCheckpoint("lowMemory");
    }
}
