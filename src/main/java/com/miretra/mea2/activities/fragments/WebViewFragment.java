/*
 * Renders an HTML fragment passed in the arguments inside a WebView wrapped in a ScrollView, and
 * gives page scripts a bridge named MEA to read and store user values. The stored values are tied
 * to the page, event or news item the fragment was opened for. newFragmentInstance stores the
 * title, the HTML and the id of each model given; onCreate copies them into fields, with -1
 * meaning absent. onCreateView builds the document from a bundled zepto script, the HTML and a
 * bundled suffix, loads it, and routes every link through its own handler. The bridge relies on
 * appState from onCreateView and on the ids from onCreate.
 */
package com.miretra.mea2.activities.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.util.IOUtils;

import java.io.IOException;

@SuppressLint({ "SetJavaScriptEnabled", "ValidFragment" })
public class WebViewFragment extends Fragment {
	private static final String	TAG = WebViewClient.class.getCanonicalName();
	private static final String BUNDLE_KEY_TITLE = TAG + ".title";
	private static final String BUNDLE_KEY_DATA = TAG + ".data";
	private static final String BUNDLE_KEY_PAGE_ID = TAG + ".pageId";
	private static final String BUNDLE_KEY_EVENT_ID = TAG + ".eventId";
	private static final String BUNDLE_KEY_NEWS_ITEM_ID = TAG + ".newsItemId";
	private WebView webView = null;
	private ScrollView sv = null;
	private String title = null;
	private String data = null;
	// -1 means no page was given; the same holds for eventId and newsItemId.
	private long pageId = -1;
	private long eventId = -1;
	private long newsItemId = -1;
	private AppState appState;

	// Any of page, event and newsItem may be null; a null one leaves its key absent, so onCreate
	// keeps that id at -1. Several may be non-null at once.
	public static WebViewFragment newFragmentInstance(String title, String data, Page page, Event event, NewsItem newsItem) {
		WebViewFragment instance = new WebViewFragment();

		Bundle fragmentArguments = new Bundle();
		fragmentArguments.putString(BUNDLE_KEY_TITLE, title);
		fragmentArguments.putString(BUNDLE_KEY_DATA, data);
		
		if (page != null) {
			fragmentArguments.putLong(BUNDLE_KEY_PAGE_ID, page.getId());
		}
		
		if (event != null) {
			fragmentArguments.putLong(BUNDLE_KEY_EVENT_ID, event.getId());
		}
		
		if (newsItem != null) {
			fragmentArguments.putLong(BUNDLE_KEY_NEWS_ITEM_ID, newsItem.getId());
		}
		
		instance.setArguments(fragmentArguments);

		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey(BUNDLE_KEY_TITLE)) {
				title = arguments.getString(BUNDLE_KEY_TITLE);
			} else {
				// A missing title key yields an empty title, which is later passed to
				// WebBrowserActivity for opened links.
				title = "";
			}
			
			if (arguments.containsKey(BUNDLE_KEY_DATA)) {
				data = arguments.getString(BUNDLE_KEY_DATA);
			}
			
			if (arguments.containsKey(BUNDLE_KEY_PAGE_ID)) {
				pageId = arguments.getLong(BUNDLE_KEY_PAGE_ID, -1);
			}
			
			if (arguments.containsKey(BUNDLE_KEY_EVENT_ID)) {
				eventId = arguments.getLong(BUNDLE_KEY_EVENT_ID, -1);
			}
			
			if (arguments.containsKey(BUNDLE_KEY_NEWS_ITEM_ID)) {
				newsItemId = arguments.getLong(BUNDLE_KEY_NEWS_ITEM_ID, -1);
			}  
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {
		appState = new AppState(getActivity());
		sv = new ScrollView(getActivity());
		webView = new WebView(getActivity());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		
		// Order matters: zepto is placed before the data so the data's own scripts can use it, and
		// the suffix follows the data. If either resource fails to read, only that part is left
		// out, with an error logged.
		StringBuilder content = new StringBuilder();
		content.append("<html><head><title></title></head><body>");
		content.append("<script type=\"text/javascript\">\n");

		try {
			content.append(new String(IOUtils.readFullBytes(getClass().getResourceAsStream("zepto.min.js"))));
		} catch (IOException e) {
			Log.e(TAG, "Unable to load zepto.");
		}
		
		content.append("</script>");
		content.append(data);
		
		try {
			content.append(new String(IOUtils.readFullBytes(getClass().getResourceAsStream("suffix.html"))));
		} catch (IOException e) {
			Log.e(TAG, "Unable to load page append code.");
		}
		
		content.append("</body></html>");

		// The bridge is registered before the content is loaded so scripts in that content can
		// reach MEA.
		webView.addJavascriptInterface(new MEAJavascript(), "MEA");
		webView.loadDataWithBaseURL(null, content.toString(),
				"text/html", "utf-8", null);
		
		// Returning true for every URL means the WebView never navigates itself; each link is
		// handled here or dropped.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "Loading URL: " + url);

				if (url.contains("virtual.appvendor.example")) {
					// Requests to this host are swallowed without further handling.
				} else if (MailTo.isMailTo(url)) {
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					Uri emailUri = Uri.parse(url);
					emailIntent.setData(emailUri);
					try {
						startActivity(emailIntent);
					} catch (ActivityNotFoundException e) {
						Log.w(TAG,
								"Could not find an app that handles email intents");
					}
				} else if (url.startsWith("callto:")) {
					// On devices without telephony, callto: links are ignored. Otherwise the
					// scheme is rewritten, so "callto:123" becomes "tel:123" and is opened with
					// ACTION_VIEW.
					if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						String telUrl = url.replace("callto:", "tel:");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(telUrl));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.w(TAG,
								"Could not find an app that handles telephone intents");
						}
					}
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					// Web links open in WebBrowserActivity under this fragment's title, some of
					// them rewritten to a docs-viewer URL first.
					if (WebBrowserActivity.isGoogleDocsViewerUrl(url)) {
						url = WebBrowserActivity.buildGoogleDocsViewerUrl(url);
					}
					WebBrowserActivity.startActivityForUrl(getActivity(), title, url);
				} else {
					// Any other scheme goes to whatever app the system resolves; if none is found,
					// only a warning is logged.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w(TAG,
								"Could not find an app that handles URL: " + url);
					}
				}

				return true;
			}
		});
		
		webView.requestFocus(View.FOCUS_DOWN);
		// Takes focus back on each press or release if the WebView lost it; returning false still
		// lets the WebView handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		sv.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return sv;
	}

	// Methods called from page scripts through the name MEA; they read the id fields and appState
	// of the enclosing fragment.
	public class MEAJavascript {
		public void setValue(String field, String value) {			
			// Each id that is set gets the value, so an instance built with both a page and an
			// event writes it to both.
			if(pageId>-1){
				appState.getUser().setPageValue(pageId,field,value);
			}
			if(eventId>-1){
				appState.getUser().setEventValue(eventId,field,value);
			}
			if(newsItemId>-1){
				appState.getUser().setNewsItemValue(newsItemId,field,value);
			}
			Log.i(TAG, "Recording value " + value + " for " + field);
		}

		public String getValue(String name) {
			// Only page values are read; an instance with no page id returns "" for every name.
			String pageValue = "";
			if(pageId>-1){
				pageValue = appState.getUser().getPageValue(pageId, name);
			}
			return pageValue;
		}
		
		public boolean synchronize(){
			// Returns false if there is no network (sync is then never attempted, because ||
			// short-circuits), if the user sync returns false, or if it throws
			// SynchronizeException.
			boolean result = true;
			
			try {
				if (
					!IOUtils.haveNetworkConnection(getActivity()) 
					||
					!appState.getUser().synchronize(true)
				) {
					result = false;
				}
			} catch (SynchronizeException se) {
				Log.e(TAG, "Unable to sync user", se);
				result = false;
			}
			
			return result;
		}
		
		public void reset(){
			appState.getUser().resetData();
		}
	}
}
