/*
 * Shows one news item's HTML description in a WebView, picked by the "newsItemId" extra once the
 * app data has loaded. onCreate sets the layout and the title from the "title" extra, then calls
 * appState.loadData with this activity as the listener; onAppDataLoad is the callback that gets
 * the data, looks up the item, closes the screen if it is not found, and renders the page. Between
 * onStart and onStop the activity is registered as an AppState listener, and DataSynchronizer is
 * started on each start. onAppDataChanged is empty, so later data changes do not redraw the page.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.services.DataSynchronizer;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class NewsItemActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener,
		AppData.AppDataListener {

	private AppState appState;

	private WebView descriptionView = null;

	private String title;
	private NewsItem newsItem;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);

		setContentView(R.layout.activity_newsitem);
		if (getIntent().hasExtra("title")) {
			title = getIntent().getStringExtra("title");
			setTitle(title);
		}

		appState.loadData(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		appState.initLanguage();
		appState.addListener(this);
		// Runs on every start; on Android, starting a service that is already running sends it
		// another start request rather than creating a second instance.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();

		appState.removeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Up just finishes this activity, so the user returns to whatever screen lies below it
			// on the back stack.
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
		// Assertions are off by default on Android, so a missing id falls back to -1 and a missing
		// item closes the screen.
		assert getIntent() != null && getIntent().getExtras() != null;
		assert getIntent().hasExtra("newsItemId");

		// A missing extra gives -1, and the null check below closes the screen when no item
		// matches that id.
		long newsItemId = getIntent().getExtras().getLong("newsItemId", -1);
		newsItem = appData.findNewsItemById(newsItemId);

		assert newsItem != null : "news item not found with id: " + newsItemId;
		if (newsItem == null) {
			finish();
			return;
		}

		descriptionView = (WebView) findViewById(R.id.newsitem_description);
		descriptionView.getSettings().setDefaultTextEncodingName("utf-8");
		String content = newsItem.getDescription();
		if (newsItem.getSourceUrl() != null) {
			// The source URL goes into the href attribute exactly as stored, followed by the
			// localized read-more string as link text.
			content += "<p><a href=\"" + newsItem.getSourceUrl() + "\">" + getString(R.string.news_read_more) + "</a></p>";
		}
		// With a null base URL, relative links in the description do not resolve against any site;
		// the data is declared utf-8 to match the default encoding set just above.
		descriptionView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		// The Up arrow appears only after an item is found and shown.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
