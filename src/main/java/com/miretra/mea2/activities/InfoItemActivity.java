/*
 * Shows an info item in a WebView, either a remote page given by a link or an inline HTML page
 * passed as a string, with the item title in the action bar. onCreate configures the WebView,
 * installs a chrome client for progress, console and location prompts and a view client that
 * routes mail, call, document and non-web links elsewhere, then loads whichever content the intent
 * carries. onBackPressed walks the WebView history and, for inline pages, rebuilds the starting
 * page from the saved HTML. App-data events are registered for while started but ignored.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.AppData.AppDataListener;
import com.miretra.mea2.services.DataSynchronizer;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class InfoItemActivity extends ActionBarFragmentActivity implements AppDataListener {
    private static final String TAG = InfoItemActivity.class.getCanonicalName();
    public static final String INFO_ITEM_TITLE_KEY = TAG + ".infoItemTitle";
    public static final String INFO_ITEM_LINK_KEY = TAG + ".infoItemLink";
    public static final String INFO_ITEM_PAGE_KEY = TAG + ".infoItemPage";

    // access to app state object
    private AppState appState;

    private WebView webView;

    /**
     * Non-null only when the content came from INFO_ITEM_PAGE_KEY; onBackPressed relies on it to
     * restore the inline page.
     */
    private String htmlPage = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        appState = new AppState(this);

        // enable progress bar
        requestSupportWindowFeature(Window.FEATURE_PROGRESS);
        // The progress feature is requested above before setContentView, as window features must
        // be; this line then starts the progress bar.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);

        setContentView(R.layout.activity_info_item);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String title = intent.getStringExtra(INFO_ITEM_TITLE_KEY);
        setTitle(title);
        webView = (WebView)findViewById(R.id.infoWebView);

        // initialize WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int progress) {
                // WebView reports 0 to 100 while the window progress bar runs to 10000, so 45
                // becomes 4500 and 100 becomes 10000, a full bar.
                setProgress(progress * 100);
            }

            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                Log.i(TAG, consoleMessage.message() + " from " + consoleMessage.sourceId()
                    + " line " + consoleMessage.lineNumber());

                // Returning true marks the message as handled once it has been logged.
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
                // Not cancelable, so the dialog closes only through OK or Cancel, each of which
                // answers the callback; the last invoke argument false means the choice is not
                // retained.
                new AlertDialog.Builder(InfoItemActivity.this)
                    .setMessage(origin + " would like to use your current location.")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(final WebView view, final int errorCode,
                final String description, final String failingUrl) {
                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // true means the link was handled here and the WebView stays on its page; false
                // lets the WebView load it itself, which happens only for plain http or https
                // links.
                boolean result;
                if (MailTo.isMailTo(url)) {
                    // mailto links go to an email app via ACTION_SENDTO; with no such app the
                    // failure is logged and the link is still consumed.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    Uri emailUri = Uri.parse(url);
                    emailIntent.setData(emailUri);
                    try {
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "Could not find an app that handles email intents");
                    }
                    result = true;
                } else if (url.startsWith("callto:")) {
                    // On devices without telephony the link is swallowed with no feedback.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        // Only the scheme is rewritten, for example callto:12345 becomes
                        // tel:12345, which ACTION_VIEW can resolve.
                        String tel = url.replace("callto:", "tel:");
                        Intent telIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tel));
                        try {
                            startActivity(telIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "Could not find an app that handles telephone intents");
                        }
                    }
                    result = true;
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Links matching this check are rewritten by buildGoogleDocsViewerUrl and
                    // opened in WebBrowserActivity under this item's title instead of inside this
                    // WebView.
                    if (WebBrowserActivity.isGoogleDocsViewerUrl(url)) {
                        String docUrl = WebBrowserActivity.buildGoogleDocsViewerUrl(url);
                        WebBrowserActivity.startActivityForUrl(InfoItemActivity.this, title, docUrl);
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    // Any other scheme is offered to whatever app handles it; if none does, the
                    // link is logged and dropped.
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(linkIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "Could not find an app that handles URL: " + url);
                    }
                    result = true;
                }
                return result;
            }

        });

        // load data
        if (intent.hasExtra(INFO_ITEM_LINK_KEY)) {
            // A link wins over an inline page if both extras are present; with neither, the
            // WebView is left empty.
            String link = intent.getStringExtra(INFO_ITEM_LINK_KEY);
            // Wide viewport with overview mode lets remote pages lay out at full width and start
            // zoomed out to fit the screen.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webView.loadUrl(link);

        } else if (intent.hasExtra(INFO_ITEM_PAGE_KEY)) {
            htmlPage = intent.getStringExtra(INFO_ITEM_PAGE_KEY);
            webSettings.setDefaultTextEncodingName("utf-8");
            webView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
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
        if (webView.canGoBack()) {

            // canGoBack is true but two steps back is not possible, so exactly one entry lies
            // behind: the inline start page, which is rebuilt from htmlPage instead of using that
            // history entry.
            if (htmlPage != null && !webView.canGoBackOrForward(-2)) {
                // WebView has no page to go back to so we manually reload what
                // we came from

                webView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", null);
                webView.clearHistory();

            } else {
                webView.goBack();
            }

        } else {
            // With no history left, back leaves the activity.
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        appState.initLanguage();

        // register as AppState listener
        appState.addListener(this);

        // initialize the data synchronizer
        Intent intent = new Intent(getApplicationContext(), DataSynchronizer.class);
        // Started on every onStart; the listener added above is removed again in onStop.
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregister as AppState listener
        appState.removeListener(this);
    }

    /**
     * Changes are ignored; the page loaded in onCreate stays as it was.
     */
    @Override
    public void onAppDataChanged(final AppData appData) {}
}
