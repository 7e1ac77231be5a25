/*
 * Lets the user switch a location-based check-in on and off, either anonymously or through
 * Facebook, by starting or stopping CheckinService and recording the chosen source in AppState. In
 * portrait, onCreate starts the banners and loads the app data. onAppDataLoad then either shows
 * the festival's unavailable message or reconciles the stored state with the running service
 * before drawing the button, message and Facebook box. The button replaces its own label and click
 * handler whenever the state changes, and updateMessage reloads the festival HTML for the current
 * source. In landscape the activity hands over to SlideshowActivity instead.
 */
package com.miretra.mea2.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.facebook.Session;
import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.LocationDisabledDialog;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.services.CheckinService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.network.FacebookUtils;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

// Checked-in sources: 0 = not checked in, 1 = anonymous, 2 = Facebook
public class CheckinActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	private static final String TAG = CheckinActivity.class.getCanonicalName();

	private AppState appState;
	private LocationManager locationManager;
	private BannerView banners = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		appState = new AppState(this); 
		// The extra defaults to false, so callers that omit it get a screen locked to portrait.
		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		
		// If there's a slideshow, allow rotation.
		if (hasSlideshow) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			// Otherwise lock to portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_checkin);
		// Requires the launching intent to carry extras; the "title" string becomes the screen
		// title.
		setTitle(getIntent().getExtras().getString("title"));
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		
		// Only in portrait are banners started and data loaded; in landscape onAppDataLoad is
		// never triggered from here, and the slideshow is shown instead.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (banners != null) {
				banners.stop();
			}
			banners = (BannerView)findViewById(R.id.banners);
			banners.start();
			appState.loadData(this);
		} else {
			SlideshowActivity.startActivity(CheckinActivity.this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		appState.addListener(this);
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
		if (banners != null) {
			banners.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
		if (banners != null) {
			banners.stop();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "Switching orientation on the checkin screen: "+newConfig.orientation);
		// Only a switch to landscape acts here; a change back to portrait does nothing in this
		// method.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SlideshowActivity.startActivity(CheckinActivity.this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				handled = true;
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}

		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the active Facebook session so it can complete the login that
		// startFacebookCheckin begins.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		WebView messageView = (WebView)findViewById(R.id.checkinMessageWebView);
		// The message HTML is loaded with a utf-8 encoding, matching the loadDataWithBaseURL calls
		// below.
		messageView.getSettings().setDefaultTextEncodingName("utf-8");

		if (appData.getFestival().isCheckinEnabled()) {
			// The stored checked-in state is stale if the checkin service is no longer running.
			if (appState.isCheckedIn() && !isCheckinServiceRunning()) {
				Log.d(TAG, "Checkin is supposed to be on, but the service is not running.");
				// Resetting to CHECKIN_OFF makes the button, message and checkbox below show the
				// not-checked-in state instead of one no running service backs.
				appState.setCheckedInSource(AppState.CHECKIN_OFF);
			}
			updateCheckinButton(appState.isCheckedIn());
			updateMessage();
			// Called with the possibly just-reset source, so a stale check-in ends up with the box
			// ticked.
			updateFacebookCheckbox(appState.getCheckedInSource());
		} else {
			showCheckinDisabled(appData);
		}
	}

	@Override
	public void onAppDataChanged(AppData appData) {
	}

	private void showCheckinDisabled(AppData appData) {
		WebView messageView = (WebView)findViewById(R.id.checkinMessageWebView);
		// Only the message is replaced and the button hidden; the Facebook checkbox is left as
		// laid out.
		messageView.loadDataWithBaseURL(null, appData.getFestival().getCheckinUnavailable(), "text/html", "utf-8", null);
		Button checkinButton = (Button)findViewById(R.id.checkinButton);
		checkinButton.setVisibility(View.GONE);
	}
	
	/**
	 * Each call installs a new click listener that replaces the previous one, so the button
	 * alternates between check-out and check-in as its handlers call this method again.
	 */
	private void updateCheckinButton(boolean checkedIn) {
		Button checkinButton = (Button)findViewById(R.id.checkinButton);
		if (checkedIn) {
			checkinButton.setText(getString(R.string.button_label_checkout));
			checkinButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The source is recorded before the service stops so updateMessage, which
					// reads it back, shows the not-checked-in text.
					appState.setCheckedInSource(AppState.CHECKIN_OFF);
					stopService(new Intent(getApplicationContext(), CheckinService.class));
					updateCheckinButton(false);
					updateMessage();
				}
			});
		} else {
			checkinButton.setText(getString(R.string.button_label_checkin));
			checkinButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					PackageManager pm = getPackageManager();
					// Check-in needs GPS or the network provider both present on the device and
					// enabled; either one suffices.
					if (   (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
						|| (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
						CheckBox checkinToFacebook = (CheckBox)findViewById(R.id.checkinToFacebook);
						if (checkinToFacebook.isChecked()) {
							startFacebookCheckin();
						} else {
							startAnonymousCheckin();
						}
					} else {
						// With no usable provider, nothing is started and the state stays
						// unchanged.
						LocationDisabledDialog dialog = new LocationDisabledDialog();
						dialog.show(getSupportFragmentManager(), LocationDisabledDialog.TAG);
					}
				}

			});
		}
	}

	/**
	 * Reads the festival from appState.loadData() and picks the HTML by source; a source other
	 * than the three known ones leaves the current message in place.
	 */
	private void updateMessage() {
		WebView messageView = (WebView)findViewById(R.id.checkinMessageWebView);
		Festival festival = appState.loadData().getFestival();
		int checkedInSource = appState.getCheckedInSource();
		if (checkedInSource == AppState.CHECKIN_OFF) {
			messageView.loadDataWithBaseURL(null, festival.getCheckinNotCheckedIn(), "text/html", "utf-8", null);
		} else if (checkedInSource == AppState.CHECKIN_ANONYMOUS) {
			messageView.loadDataWithBaseURL(null, festival.getCheckinAnonymousMessage(), "text/html", "utf-8", null);
		} else if (checkedInSource == AppState.CHECKIN_FACEBOOK) {
			messageView.loadDataWithBaseURL(null, festival.getCheckinFacebookMessage(), "text/html", "utf-8", null);
		}
	}

	private void updateFacebookCheckbox(int checkedInSource) {
		CheckBox facebookCheckbox = (CheckBox)findViewById(R.id.checkinToFacebook);
		// The box is ticked for Facebook or off and unticked only for anonymous, so a user who is
		// not checked in sees Facebook preselected.
		facebookCheckbox.setChecked(checkedInSource == AppState.CHECKIN_FACEBOOK || checkedInSource == AppState.CHECKIN_OFF);
	}

	private boolean isCheckinServiceRunning() {
		boolean running = false;
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE as the limit makes sure no running service is left out of the search.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo eachService : services) {
			String name = eachService.service.getClassName();
			if (CheckinService.class.getName().equals(name)) {
				running = true;
				break;
			}
		}
		return running;
	}

	/**
	 * State changes only in the success callback; no failure path is handled here, so a failed
	 * login leaves the screen as it was.
	 */
	private void startFacebookCheckin() {
		FacebookUtils.logIn(this, new FacebookUtils.FacebookLogInCallback() {

			@Override
			public void success(String facebookUserId) {
				appState.setCheckedInSource(AppState.CHECKIN_FACEBOOK);
				CheckinService.startService(CheckinActivity.this, facebookUserId);
				updateCheckinButton(true);
				updateMessage();
			}

		});
	}

	/**
	 * Unlike the Facebook path, this switches state at once without waiting on any login.
	 */
	private void startAnonymousCheckin() {
		appState.setCheckedInSource(AppState.CHECKIN_ANONYMOUS);
		CheckinService.startService(CheckinActivity.this);
		updateCheckinButton(true);
		updateMessage();
	}
	
}
