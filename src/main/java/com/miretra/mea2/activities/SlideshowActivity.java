/*
 * Runs a slideshow only in landscape. onCreate finishes at once in portrait without setting a
 * layout, so onStart and onStop look the view up and skip it when it is absent. The view's updates
 * run between onStart and onStop, and a rotation to portrait or the back key ends the screen.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.views.SlideshowLayout;

public class SlideshowActivity extends FragmentActivity {

	private static final String TAG = SlideshowActivity.class.getCanonicalName();

	public static void startActivity(Activity parent) {
		Intent i = new Intent(parent, SlideshowActivity.class);
		parent.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No content is set in portrait, which is why the lookups below can return null.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			finish();
		} else {
			setContentView(R.layout.activity_slideshow);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		SlideshowLayout slideshow = (SlideshowLayout) findViewById(R.id.layout_slideshow);
		if (slideshow != null) {
			slideshow.startUpdates();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		SlideshowLayout slideshow = (SlideshowLayout) findViewById(R.id.layout_slideshow);
		if (slideshow != null) {
			slideshow.stopUpdates();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG, "Rotated to portrait. End the slideshow.");
			finish();
		}
	}

	/**
	 * Portrait is requested before super finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		// Lock to portrait before leaving the slideshow
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onBackPressed();
	}
}
