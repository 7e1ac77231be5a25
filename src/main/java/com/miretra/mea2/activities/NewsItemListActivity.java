/*
 * Shows news items in a list sorted by publish date in portrait, and hands over to
 * SlideshowActivity in landscape. Orientation is locked to portrait unless the intent's slideshow
 * flag is set. When the screen can rotate, both onCreate and onConfigurationChanged start
 * SlideshowActivity when the device is in landscape. In portrait, onCreate asks AppState to load
 * the data, and onAppDataLoad fills the ListView. The activity listens to AppState only between
 * onStart and onStop, and it starts DataSynchronizer on each start.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.NewsItemListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.SlideshowLayout;

import java.util.Collections;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class NewsItemListActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener,
		AppData.AppDataListener {

	private static final String TAG = NewsItemListActivity.class.getCanonicalName();

	private AppState appState;

	private String title;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);

		// Defaults to false, so an intent without the flag keeps the screen in portrait.
		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		if (hasSlideshow) {
			// Unspecified lets the system rotate the screen, which makes the landscape slideshow
			// path reachable.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_newsitems);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent().hasExtra("title")) {
			title = getIntent().getStringExtra("title");
			setTitle(title);
		}

		// In landscape the data is not loaded here, so the list is not filled; the slideshow is
		// opened on top of it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			appState.loadData(this);
		} else {
			SlideshowActivity.startActivity(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		appState.initLanguage();
		appState.addListener(this);
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();

		appState.removeListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "Switching orientation on the news list screen: " + newConfig.orientation);
		// Android calls this only when the activity handles orientation changes itself; otherwise
		// rotating recreates the activity and the check in onCreate runs again. A change to
		// portrait does nothing here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SlideshowActivity.startActivity(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAppDataChanged(AppData appData) {
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		List<NewsItem> newsItems = appData.getNewsItems();
		// Collections.sort reorders the list returned by getNewsItems in place, using the order
		// defined by NewsItem.SORT_PUBLISH_DATE.
		Collections.sort(newsItems, NewsItem.SORT_PUBLISH_DATE);
		// title is null when the intent had no "title" extra.
		NewsItemListAdapter adapter = new NewsItemListAdapter(this, newsItems, title);
		ListView newsItemList = (ListView) findViewById(R.id.newsitems_List);
		newsItemList.setAdapter(adapter);
	}
}
