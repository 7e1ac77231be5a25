/*
 * Logs each stage of page loading in the activity's web view and any load error. Only the first
 * page-finished event triggers the reveal step. That step is a task posted to the activity's
 * handler 500 ms later. It marks the page loaded, runs a script in the web view and makes the view
 * visible.
 */
package com.sellelor.lib;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellelor.lib.activity.WhamActivity;

public class MyWebViewClient extends WebViewClient {

	
	private WhamActivity whamActivity;
	/**
	 * Set on the first finished page and never cleared in this class. Because it is public,
	 * outside code can reset it to let the next finish run the reveal again.
	 */
	public boolean pageFinishedHandled = false;
	
	public MyWebViewClient(WhamActivity whamActivity) {
		this.whamActivity = whamActivity;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		Log.e("WhamActivity", "onReceivedError - " + errorCode + " - " + description + " (" + failingUrl + ")");
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.e("WhamActivity", "onPageStarted");
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		Log.e("WhamActivity", "onLoadResource");
		super.onLoadResource(view, url);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
			Log.e("WhamActivity", "onPageFinished");
			if (!pageFinishedHandled) {
				pageFinishedHandled = true;
				// The reveal runs on the activity's handler after 500 ms. setPageLoaded, the
				// script and the visibility change run there in that order. The script sets a page
				// variable and calls lightShow.pause(false).
				whamActivity.getHandler().postDelayed(new Runnable() {
					public void run() {
						whamActivity.setPageLoaded(true);
						(whamActivity.getWebView()).loadUrl("javascript:selleLorOS = 'android'; lightShow.pause(false)");
						whamActivity.setWebViewVisibility(View.VISIBLE);
					}
				}, 500);
			}
		super.onPageFinished(view, url);
	}
	
}
