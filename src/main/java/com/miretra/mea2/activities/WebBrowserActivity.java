/*
 * Shows either a remote URL or an HTML string passed in the intent inside a web view. Links are
 * routed out of the view: mail, callto and other non-http schemes go to other apps, and office or
 * PDF document links are wrapped in the Google Docs viewer. Optional ticket buttons either place a
 * phone call or open a purchase URL, and each tap bumps a stats counter from AppState. For inline
 * HTML, onBackPressed reloads the HTML page once the history gets back to its first entry.
 * Orientation handling matches the sponsor list: a slideshow allows rotation, and landscape opens
 * SlideshowActivity.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.SlideshowLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Open a webpage or a given HTML page in a web view.
 * 
 */
public class WebBrowserActivity extends ActionBarFragmentActivity implements AppData.AppDataListener {
	/**
	 * Extra keys: the page source (URL wins over HTML) and the optional ticket phone and purchase
	 * URL, which also decide whether each ticket button is shown.
	 */
	public static final String URL_KEY = "com.miretra.mea2.activities.WebBrowserActivity.url";
	public static final String HTML_KEY = "com.miretra.mea2.activities.WebBrowserActivity.html";
	public static final String TICKET_URL_KEY = "com.miretra.mea2.activities.WebBrowserActivity.ticket_url";
	public static final String TICKET_PHONE_KEY = "com.miretra.mea2.activities.WebBrowserActivity.ticket_phone";

	private static final String TAG = WebBrowserActivity.class.getCanonicalName();
	private AppState appState;
	private WebView webView;
	/**
	 * Set only when the page came from the HTML extra; onBackPressed relies on that to know when
	 * to reload it.
	 */
	private String htmlPage = null;

	/**
	 * The title goes under the plain "title" key, which onCreate reads.
	 */
	public static final void startActivityForUrl(Activity parent, String title, String url) {
		Intent intent = new Intent(parent, WebBrowserActivity.class);
		intent.putExtra("title", title);
		intent.putExtra(URL_KEY, url);
		parent.startActivity(intent);
	}

	/**
	 * The encoded document URL is placed between this prefix and suffix.
	 */
	private static final String GOOGLE_DOCS_VIEWER_URL_PREFIX = "http://docs.google.com/viewer?url=";
	private static final String GOOGLE_DOCS_VIEWER_URL_SUFFIX = "&embedded=true";

	/**
	 * A case-sensitive suffix test on the whole string, so "a.pdf" matches but "a.PDF" and
	 * "a.pdf?v=1" do not.
	 */
	public static boolean isGoogleDocsViewerUrl(String url) {
		return url.endsWith(".pdf") || url.endsWith(".doc") || url.endsWith(".docx")
				|| url.endsWith(".xls") || url.endsWith(".xlsx") || url.endsWith(".ppt")
				|| url.endsWith(".pptx");
	}

	public static String buildGoogleDocsViewerUrl(String documentUrl) {
		String retVal = null;
		try {
			String encodedDocumentUrl = URLEncoder.encode(documentUrl, "utf-8");
			retVal = GOOGLE_DOCS_VIEWER_URL_PREFIX + encodedDocumentUrl
					+ GOOGLE_DOCS_VIEWER_URL_SUFFIX;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Could not encode " + documentUrl, e);
		}
		return retVal;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);

		// The progress feature must be requested before setContentView.
		requestSupportWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);

		setContentView(R.layout.activity_web_browser);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		setTitle(title);

		webView = (WebView) findViewById(R.id.infoWebView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		// Stores the web view's geolocation permission data in the app's private data directory.
		webSettings.setGeolocationDatabasePath(getApplicationInfo().dataDir);
		webSettings.setDefaultTextEncodingName("utf-8");

		webView.setWebChromeClient(new WebChromeClient() {
			// Scales progress from 0 to 100 onto the window bar's range of 0 to 10000.
			public void onProgressChanged(WebView view, int progress) {
				setProgress(progress * 100);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.i(TAG, consoleMessage.message() + " from " + consoleMessage.sourceId() + " line "
						+ consoleMessage.lineNumber());
				return true;
			}

			// Ask the user before sharing the location with an origin
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				// Each choice answers the callback with retain set to false, so the answer isn't
				// remembered and the page must ask again next time. Dismissing the dialog counts
				// as a refusal, so the callback is always answered.
				new AlertDialog.Builder(WebBrowserActivity.this)
						.setMessage(origin + " would like to use your location.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								callback.invoke(origin, false, false);
							}
						})
						.show();
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				// Reports load failures to the user as a short toast.
				Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
			}

			// By default, it handles http:, https: URLs.
			// All others will be sent out in an intent.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)  {
				// false means the WebView loads the URL itself. Each branch that sets true has
				// handled the URL, or dropped it, outside the view.
				boolean retVal = false;
				// Mail links open an app that can send mail, with the mailto URI as data.
				if (MailTo.isMailTo(url)) {
					retVal = true;
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					Uri emailUri = Uri.parse(url);
					emailIntent.setData(emailUri);
					try {
						startActivity(emailIntent);
					} catch (ActivityNotFoundException e) {
						Log.w(TAG, "Could not find an app that handles email intents");
					}
				}
				else if (url.startsWith("callto:")) {
					retVal = true;
					if (getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY)) {
						String telUrl = url.replace("callto:", "tel:");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(telUrl));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "Could not find an app that handles telephone intents");
						}
					}
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					if (isGoogleDocsViewerUrl(url)) {
						retVal = true;
						String googleDocsUrl = buildGoogleDocsViewerUrl(url);
						// If the current page was already opened as this viewer URL, the viewer is
						// handed to an external app instead of reloading the same page.
						if (googleDocsUrl.equals(webView.getOriginalUrl())) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(googleDocsUrl));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.w(TAG, "Could not find an app that handles URL: " + googleDocsUrl);
							}
						} else {
							webView.loadUrl(buildGoogleDocsViewerUrl(url));
						}
					}
				} else {
					// Any other scheme goes to whichever app can view it, and the view keeps the
					// page it already shows.
					retVal = true;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w(TAG, "Could not find an app that handles URL: " + url);
					}
				}
				return retVal;
			}
		});

		View phoneButton = findViewById(R.id.ticket_phone_button);
		// The phone button is shown only when a number was passed. Taps do nothing on devices
		// without telephony.
		if (intent.hasExtra(TICKET_PHONE_KEY)) {
			phoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					if (getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY)) {
						// The tap is counted before the call starts.
						appState.getStats().getCounter(Counter.Type.ADMISSION_CALL).increment();

						// Launch a dialer with the venue phone number
						String uri = "tel:" + getIntent().getStringExtra(TICKET_PHONE_KEY);
						// ACTION_CALL asks to place the call directly with the passed number.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse(uri));
						startActivity(intent);
					}
				}
			});
		} else {
			phoneButton.setVisibility(View.GONE);
		}

		View buyOnlineButton = findViewById(R.id.ticket_url_button);
        // The purchase button is shown only when a URL was passed. It counts the tap, then opens
        // the URL in an outside app rather than in this view.
        if (intent.hasExtra(TICKET_URL_KEY)) {
        	buyOnlineButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			appState.getStats().getCounter(Counter.Type.ADMISSION_BUY_ONLINE).increment();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(TICKET_URL_KEY)));
                    startActivity(intent);
        		}
        	});
        } else {
        	buyOnlineButton.setVisibility(View.GONE);
        }

		// Wide viewport together with overview mode fits remote pages to the screen width. Inline
		// HTML keeps the default layout.
		if (intent.hasExtra(URL_KEY)) {
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);

			String intentUrl = intent.getStringExtra(URL_KEY);
			// Wrap the URL in a Google Docs viewer if necessary
			String url = isGoogleDocsViewerUrl(intentUrl) ? buildGoogleDocsViewerUrl(intentUrl) : intentUrl;
			webView.loadUrl(url);
		} else if (intent.hasExtra(HTML_KEY)) {
			htmlPage = intent.getStringExtra(HTML_KEY);
			// No base URL is given, so relative links inside the HTML have nothing to resolve
			// against.
			webView.loadDataWithBaseURL(null, htmlPage,
					"text/html", "utf-8", null);
		} else {
			// With neither extra, the view stays blank.
			Log.e(TAG, "Insufficient params for WebBrowserActivity");
		}
		// Same orientation rule as the sponsor list: a slideshow allows rotation, otherwise the
		// screen stays in portrait.
		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		if (hasSlideshow) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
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

	@Override
	public void onBackPressed() {
		// With history [html, A], canGoBack is true but canGoBackOrForward(-2) is false, so the
		// HTML is reloaded and the history cleared instead of stepping back to the inline entry.
		// Remote pages simply step back, and with no history the activity closes.
		if (webView.canGoBack()) {
			if (htmlPage != null && !webView.canGoBackOrForward(-2)) {
				// Going back to the first entry: reload the given
				// HTML page and start the history over.
				webView.loadDataWithBaseURL(null, htmlPage,
						"text/html", "utf-8", null);
				webView.clearHistory();
			} else {
				webView.goBack();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		// Listener registration is paired with removal in onStop.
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
		Log.d(TAG, "Switching orientation on the web browser screen: " + newConfig.orientation);
		// Only a turn to landscape acts, by opening the slideshow.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SlideshowActivity.startActivity(this);
		}
	}

	/**
	 * Registered as a listener only to fit the shared lifecycle; the shown page does not depend on
	 * app data.
	 */
	@Override
	public void onAppDataChanged(AppData appData) {
		// Nothing to do for this class
	}
}
