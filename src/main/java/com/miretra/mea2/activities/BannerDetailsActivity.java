/*
 * Shows a banner's web page in a WebView, with the title and address taken from the TITLE_KEY and
 * URL_KEY intent extras. The WebView has JavaScript, DOM storage, database and app cache turned
 * on. It reports load progress to the window progress bar and grants geolocation to any origin
 * that asks. Link loads are sorted by scheme: mailto and callto go to email and phone apps, and
 * http(s) stays in the WebView unless the Docs Viewer check sends it to WebBrowserActivity. Every
 * other scheme goes to whatever app handles it. Back steps through page history before closing the
 * screen.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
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

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class BannerDetailsActivity extends ActionBarFragmentActivity {
  private static final String TAG = BannerDetailsActivity.class.getCanonicalName();

  public static final String TITLE_KEY = "com.miretra.mea2.activities.BannerDetailsActivity.title";
  public static final String URL_KEY = "com.miretra.mea2.activities.BannerDetailsActivity.url";

  private WebView webView;
  private AppState appState;

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
  
    // The progress feature is requested before setContentView, which the window requires for
    // features to take effect.
    requestSupportWindowFeature(Window.FEATURE_PROGRESS);
    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);

    // AppState is used here only in onStart, to apply the app's language setting.
    appState = new AppState(this);
    setContentView(R.layout.activity_banner_details);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Intent intent = getIntent();
    final String title = intent.getStringExtra(TITLE_KEY);
    setTitle(title);

    webView = (WebView)findViewById(R.id.banner_web_view);
    WebSettings settings = webView.getSettings();
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setBuiltInZoomControls(true);
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAppCacheEnabled(true);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // WebView progress runs 0 to 100 while the window progress bar expects 0 to 10000, so 50
        // percent becomes 5000.
        setProgress(progress * 100);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.i(TAG, consoleMessage.message() + " from " + consoleMessage.sourceId()
          + " line " + consoleMessage.lineNumber());

        // Returning true marks the console message as handled once it has been logged.
        return true;
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin,
        GeolocationPermissions.Callback callback)
      {
        // Allows the request without retaining the decision, so the same origin is asked about
        // again on its next request.
        callback.invoke(origin, true, false);
      }
    });  

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView this activity has dealt with the URL. Only http(s)
        // links that are not Docs Viewer documents set it to false, so the WebView loads them
        // itself.
        boolean result = true;

        if (MailTo.isMailTo(url)) {
          Intent intent = new Intent(Intent.ACTION_SENDTO);
          Uri uri = Uri.parse(url);
          intent.setData(uri);
          try {
            startActivity(intent);
          }
          catch (ActivityNotFoundException e) {
            Log.w(TAG, "Could not find an app that handles email intents");
          }
        } 
        else if (url.startsWith("callto:")) {
          // Without telephony a callto link is swallowed: nothing starts and result stays true, so
          // the WebView does not load it either.
          if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // Rewrites the scheme so the dialer understands it, e.g. callto:+15551234 becomes
            // tel:+15551234.
            url = url.replace("callto:", "tel:");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            try {
              startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
              Log.w(TAG, "Could not find an app that handles telephone intents");
            }
          }
        }
        else if (url.startsWith("http:") || url.startsWith("https:")) {
          /*
           * Some content, most notably MS Office documents, are
           * not natively supported by WebView for download, so
           * these are redirected through Google Docs Viewer so
           * they are viewed online.
           */
          if (WebBrowserActivity.isGoogleDocsViewerUrl(url)) {
            // The viewer address opens in a separate WebBrowserActivity under this banner's title,
            // while this WebView stays on its current page.
            url = WebBrowserActivity.buildGoogleDocsViewerUrl(url);
            WebBrowserActivity.startActivityForUrl(BannerDetailsActivity.this, title, url);
          }
          else {
            result = false;
          }
        }
        else {
          // Any other scheme is offered to the system; if no app claims it, only a warning is
          // logged and the page stays put.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

          try {
            startActivity(intent);
          }
          catch (ActivityNotFoundException e) {
            Log.w(TAG, "Could not find an app that handles URL: " + url);
          }
        }

        return result;
      }
    });

    final String url = intent.getStringExtra(URL_KEY);
    webView.loadUrl(url);
  }
 
  @Override
  protected void onStart() {
    super.onStart();
    // Applies the app's language setting each time the activity becomes visible.
    appState.initLanguage();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }
  
  @Override
  public void onBackPressed() {
    // Back first walks the WebView's own history and only closes the activity once there is no
    // earlier page.
    if (webView.canGoBack()) {
      webView.goBack();
    }
    else  {
      super.onBackPressed();
    }
  }
}
