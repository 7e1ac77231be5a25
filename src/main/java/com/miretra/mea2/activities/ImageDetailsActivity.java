/*
 * Shows one remote image full screen in a zoomable view, with a title and a progress bar. Callers
 * use startActivity, which packs the title and the URL into the intent; onCreate unpacks both and
 * hands the URL, view and progress bar to an ImageLoader straight away, without waiting for app
 * data. The activity registers as an app-data listener only while started, and ignores every
 * change it is told about.
 */
package com.miretra.mea2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.AppData.AppDataListener;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.ZoomableImageView;
import com.miretra.util.ImageLoader;

import java.net.URL;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class ImageDetailsActivity extends ActionBarFragmentActivity implements AppDataListener {
    public static final String TITLE_KEY = "com.miretra.mea2.activities.ImageDetails.title";
    public static final String URL_KEY = "com.miretra.mea2.activities.ImageDetails.url";

    // access to app state object
    private AppState appState;

    public static final void startActivity(final Context context, final String title,
            final URL imageURL) {
        Intent intent = new Intent(context, ImageDetailsActivity.class);
        intent.putExtra(TITLE_KEY, title);
        // java.net.URL is Serializable, so this resolves to the Serializable overload and must be
        // read back with getSerializableExtra.
        intent.putExtra(URL_KEY, imageURL);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        appState = new AppState(this);
        setContentView(R.layout.activity_image_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra(TITLE_KEY);
        // The cast matches how startActivity stored the value; if the extra is absent,
        // getSerializableExtra returns null and url is null.
        URL url = (URL)getIntent().getSerializableExtra(URL_KEY);
        setTitle(title);

        ZoomableImageView imageView = (ZoomableImageView)findViewById(R.id.image_view);
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        ImageLoader loader = new ImageLoader(this);
        loader.loadInto(url, imageView, progressBar);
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
    public void onStart() {
        // Language is set up on each start, before the activity registers as a listener and starts
        // the data synchronizer.
        super.onStart();
        appState.initLanguage();

        // register as AppState listener
        appState.addListener(this);

        // initialize the data synchronizer
        Intent intent = new Intent(getApplicationContext(), DataSynchronizer.class);
        startService(intent);

    }

    @Override
    public void onStop() {
        // Removing the listener here pairs with addListener in onStart, so updates reach this
        // activity only while it is visible.
        super.onStop();
        // unregister as AppState listener
        appState.removeListener(this);
    }

    @Override
    public void onAppDataChanged(final AppData appData) {}
}
