/*
 * Serves as the map landing screen, which shows a festival's directions as HTML, an
 * illustrated-map thumbnail and a button that opens the Google map. When the intent flags a
 * slideshow, the orientation is left free so that turning the device to landscape can open the
 * slideshow; otherwise the screen is locked to portrait. Data is requested in onCreate only when
 * in portrait, and onAppDataLoad then fills in the views. The data listener is registered from
 * onStart to onStop, and the sync service is started on every start.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.ImageLoader;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class MapLandingActivity extends ActionBarFragmentActivity implements
    AppData.AppDataListener, AppState.OnAppDataLoadedListener
{
    private static final String TAG = MapLandingActivity.class.getCanonicalName();
    private AppState appState;

    private ImageLoader imageLoader = null;


    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        imageLoader = new ImageLoader(this);

        appState = new AppState(this);
        // The slideshow flag defaults to false, which locks the screen to portrait.
        boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW,
            false);

        if (hasSlideshow) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_map_landing);
        // The title is read from the "title" extra of the starting intent.
        setTitle(getIntent().getExtras().getString("title"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When started in landscape, the data is not loaded here; the slideshow is opened straight
        // away instead.
        if (getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_PORTRAIT)
        {
            appState.loadData(this);
        } else {
            SlideshowActivity.startActivity(this);
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();

        appState.initLanguage();
        appState.addListener(this);

        // The synchronizer is started with the application context on each start of this screen.
        Intent synchronizer = new Intent(this.getApplicationContext(), DataSynchronizer.class);
        startService(synchronizer);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Removing the listener balances the addListener call in onStart, so no change events
        // reach a stopped screen.
        appState.removeListener(this);
    }


    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        Log.d(TAG, "Switching orientation on the map landing screen: " + config.orientation);

        // Only a switch to landscape acts; turning back to portrait leaves the screen as it is.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SlideshowActivity.startActivity(this);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean actionPerformed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            break;

            default:
                actionPerformed = super.onOptionsItemSelected(item);
        }

        return actionPerformed;
    }


    /**
     * Data changes are ignored, so the screen keeps what it was given on the first load.
     */
    @Override
    public void onAppDataChanged(AppData appData)
    {

    }


    @Override
    public void onAppDataLoad(AppData appData)
    {
        Festival festival = appData.getFestival();

        // Setup and load the directions

        WebView directionsView = (WebView) findViewById(R.id.map_directions);
        directionsView.getSettings().setDefaultTextEncodingName("utf-8");

        // The directions HTML is rendered as UTF-8, the same encoding set as the default on the
        // line above.
        directionsView.loadDataWithBaseURL(null, festival.getDirections(), "text/html", "utf-8",
            null);

        // Assign illustrated map

        Image mapImage = festival.getMap();
        ImageView illustratedMap = (ImageView) findViewById(R.id.graphical_map_button);

        // A festival with no map image simply hides the illustrated-map button.
        if (mapImage == null) {
            illustratedMap.setVisibility(View.GONE);
        } else {
            // A 200 by 200 resized version of the map image is loaded as the thumbnail.
            imageLoader.loadInto(mapImage.getResizedURL(200, 200), illustratedMap);

            illustratedMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Each tap on the thumbnail counts as one view of the illustrated map.
                    appState.getStats().getCounter(Counter.Type.MAP_IMAGE).increment();

                    Intent intent = new Intent(getApplicationContext(), IllustratedMapActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Connect Google Map button

        ImageView googleMap = (ImageView) findViewById(R.id.google_map_button);

        googleMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Passes the current title and no highlighted place; the Play services check
                // happens inside MapDisplayActivity.startActivity.
                MapDisplayActivity.startActivity(MapLandingActivity.this, getTitle());
            }
        });
    }
}
