package com.sellelor.lib.activity;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Chrome callbacks for the light show page: its console messages go to the log.
 */
public class MyWebChromeClient extends WebChromeClient {

	private final WhamActivity whamActivity;

	public MyWebChromeClient(WhamActivity whamActivity) {
		this.whamActivity = whamActivity;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		Log.i("WhamActivity", whamActivity.getWebView().getUrl() + ":" + consoleMessage.lineNumber() + " " + consoleMessage.message());
		return true;
	}
}
