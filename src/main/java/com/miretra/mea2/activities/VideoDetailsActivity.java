/*
 * Opens a video page in a web view, taking the title and URL from intent extras and showing load
 * progress in the window's progress bar. JavaScript and zoom are on, page errors appear as toasts,
 * console output goes to the log, and every link stays inside the view. Between onStart and onStop
 * the activity is registered as an AppData listener and starts the DataSynchronizer service,
 * though it ignores data changes.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.services.DataSynchronizer;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Display a video page in a web view.
 * 
 */
public class VideoDetailsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener {
	/**
	 * Intent extra keys that callers must use to pass the action bar title and the page URL.
	 */
	public static final String TITLE_KEY = "com.miretra.mea2.activities.VideoDetailsActivity.title";
	public static final String URL_KEY = "com.miretra.mea2.activities.VideoDetailsActivity.url";

	private static final String TAG = VideoDetailsActivity.class.getCanonicalName();
	private AppState appState;

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);

		// Window features have to be requested before setContentView, and PROGRESS_START shows the
		// bar from the outset.
		requestSupportWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);

		setContentView(R.layout.activity_video_details);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		String title = intent.getStringExtra(TITLE_KEY);
		// A missing title extra gives null.
		setTitle(title);

		WebView webView = (WebView) findViewById(R.id.video_web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);

		// The page reports progress from 0 to 100, but the window bar runs from 0 to 10000, so 50
		// becomes 5000 and 100 fills the bar.
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				setProgress(progress * 100);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Returning true marks the console message as handled after it is logged.
				Log.i(TAG, consoleMessage.message() + " from " + consoleMessage.sourceId() + " line "
						+ consoleMessage.lineNumber());
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				// The toast shows the description the WebView gives for the failed load.
				Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
			}

			// Let all links open within the WebView
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every URL itself instead of handing it to
				// another app.
				return false;
			}
		});

		// The URL extra goes straight to the view with no rewriting.
		String url = intent.getStringExtra(URL_KEY);
		webView.loadUrl(url);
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
		// Matches the addListener in onStart.
		appState.removeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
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

	/**
	 * Registered as a listener only to fit the shared lifecycle; a video page has nothing to
	 * refresh.
	 */
	@Override
	public void onAppDataChanged(AppData appData) {
		// Nothing to do for this class
	}
}
