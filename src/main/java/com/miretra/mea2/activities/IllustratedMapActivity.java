/*
 * Shows the festival's map image in a zoomable view, with an up button that simply finishes.
 * onCreate builds the image loader and the app state, then asks the app state to load data with
 * this activity as the listener; onAppDataLoad reads the festival's map and hands its URL to the
 * loader. Between onStart and onStop the activity is registered as an app-data listener, but data
 * changes are ignored, so only the initial load draws the map.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.AppState.OnAppDataLoadedListener;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.AppData.AppDataListener;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.ZoomableImageView;
import com.miretra.util.ImageLoader;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class IllustratedMapActivity extends ActionBarFragmentActivity implements AppDataListener,
    OnAppDataLoadedListener {

    private ImageLoader imageLoader = null;

    // access to app state object
    private AppState appState;

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Created before loadData is requested so that onAppDataLoad finds a loader ready to use.
        imageLoader = new ImageLoader(this);
        appState = new AppState(this);
        setContentView(R.layout.activity_map_graphical);
        setTitle(getResources().getString(R.string.illustrated_map_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appState.loadData(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        appState.initLanguage();

        // register as AppState listener
        appState.addListener(this);

        // initialize the data synchronizer
        Intent intent = new Intent(getApplicationContext(), DataSynchronizer.class);
        // Runs on every start, so the service is started again each time the activity becomes
        // visible.
        startService(intent);

    }

    @Override
    public void onStop() {
        super.onStop();

        appState.removeListener(this);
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

    /**
     * Left empty: a changed data set does not replace the map already shown.
     */
    @Override
    public void onAppDataChanged(final AppData appData) {}

    @Override
    public void onAppDataLoad(final AppData appData) {
        Festival festival = appData.getFestival();
        Image mapImage = festival.getMap();
        // A festival with no map leaves the view blank; nothing is shown in its place.
        if (mapImage != null) {
            ZoomableImageView zoomView = (ZoomableImageView)findViewById(R.id.illustratedMapView);
            imageLoader.loadInto(mapImage.getSafeURL(), zoomView);
        }
    }
}
