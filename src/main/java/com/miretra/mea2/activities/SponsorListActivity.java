/*
 * Shows the sponsor list as swipeable tabs under a rotating banner while the screen is in
 * portrait, and hands off to SlideshowActivity when it is in landscape. onCreate drops any tab
 * fragments kept from an earlier instance, sets the orientation rule, starts the banner and asks
 * AppState to load data. onAppDataLoad then builds the adapter, pager and tab strip, and
 * onAppDataChanged refreshes that adapter. onStart and onStop pair up the AppState listener and
 * the banner, and each start also starts the DataSynchronizer service.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.SponsorListFragmentAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Display a list of sponsors.
 * 
 */
public class SponsorListActivity extends ActionBarFragmentActivity
		implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {
	/**
	 * Log tag, the canonical name of this class.
	 */
	private static final String TAG = SponsorListActivity.class.getCanonicalName();

	/**
	 * Created fresh in each onCreate; it serves both the load callback and the change listener.
	 */
	private AppState appState;
	/**
	 * Only bound in portrait, so it stays null after a landscape onCreate and the lifecycle
	 * methods must null-check it.
	 */
	private BannerView banners = null;

	/**
	 * Null until onAppDataLoad runs, which happens only after a portrait onCreate.
	 */
	private SponsorListFragmentAdapter sponsorListAdapter;

	private ViewPager viewPager;
	private PageIndicator pageIndicator;

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);
		// Tab fragments stored by saveTabsState sit under the prefix key plus index 0 to count-1,
		// so saved fragments never mix with the tabs the new adapter builds. A missing key gives
		// null and is skipped, and a count of 0 commits an empty transaction.
		if (savedInstance != null) {
			// Remove the fragments saved by the previous instance
			int countTabsSaved = savedInstance
					.getInt(SponsorListFragmentAdapter.BUNDLE_KEY_COUNT_TABS_SAVED, 0);
			Log.d(TAG, "Removing " + countTabsSaved + " fragments");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (int i = 0; i < countTabsSaved; i++) {
				Fragment fragment = getSupportFragmentManager().getFragment(savedInstance,
						SponsorListFragmentAdapter.BUNDLE_KEY_TAB_SAVED_PREFIX + i);
				if (fragment != null) {
					transaction.remove(fragment);
				}
			}
			transaction.commit();
		}

		// With a slideshow the screen may rotate, so turning to landscape reaches
		// onConfigurationChanged and opens the slideshow. Without one it stays locked to portrait.
		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW,
				false);
		if (hasSlideshow) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_sponsors);

		// The banner and the data load happen only in portrait. In landscape no adapter is ever
		// built, so onSaveInstanceState saves no tabs.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Restart the banners from the current layout
			if (banners != null) {
				banners.stop();
			}
			banners = (BannerView) findViewById(R.id.banners);
			banners.start();

			// Passes this activity as the load listener whose onAppDataLoad builds the tabs.
			appState.loadData(this);
		} else {
			SlideshowActivity.startActivity(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Before the data has loaded there are no tabs to save.
		if (sponsorListAdapter != null) {
			sponsorListAdapter.saveTabsState(outState);
		}
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		// The title is read from the plain "title" extra, not from a namespaced key.
		assert (getIntent().hasExtra("title"));
		setTitle(getIntent().getStringExtra("title"));

		// The pager and tab indicator can be wired only once data exists, so this setup waits for
		// the load callback instead of running in onCreate.
		sponsorListAdapter = new SponsorListFragmentAdapter(getSupportFragmentManager(), this);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(sponsorListAdapter);
		pageIndicator = (TabPageIndicator) findViewById(R.id.titles);
		pageIndicator.setViewPager(viewPager);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		// Up in the action bar just finishes, returning to whatever screen opened this one.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listener registration here is undone in onStop, so change callbacks only arrive while
		// the activity is visible.
		appState.initLanguage();
		appState.addListener(this);
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
		// Restarts a banner that onStop paused. After a landscape onCreate there is none.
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
		Log.d(TAG, "Switching orientation on the sponsor list screen: " + newConfig.orientation);
		// Only a turn to landscape acts. Returning to portrait leaves the screen as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SlideshowActivity.startActivity(this);
		}
	}

	@Override
	public void onAppDataChanged(AppData appData) {
		// Changes that arrive before the first load are ignored, because the load itself builds
		// fresh content.
		if (sponsorListAdapter != null) {
			sponsorListAdapter.refreshContent();
		}
	}
}
