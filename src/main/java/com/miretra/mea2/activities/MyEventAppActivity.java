/*
 * Runs the splash screen and decides when to leave it and which screen to open next. Three
 * triggers converge on proceedToFirstActivity: a tap, a 3-second timer and the data-load callback.
 * If a tap or the timer comes before the data, proceedOnLoad is set so that the load callback
 * proceeds instead. If the data comes first, the screen swaps in the best-fitting splash image and
 * waits for a tap or the timer. The activityFinished flag lets the screen navigate away only once.
 * When no app id is stored yet, the festival tree decides whether the user must choose a child
 * festival or which id and splash image to use.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.List;

public class MyEventAppActivity extends Activity implements AppData.AppDataListener,
    AppState.OnAppDataLoadedListener
{
    private static final String TAG = MyEventAppActivity.class.getCanonicalName();
    private AppState appState;

    /**
     * The handler runs on the main looper, so the timer runs on the UI thread alongside the tap
     * and load callbacks and reads the same flags.
     */
    private Handler splashDelayHandler;
    private Runnable splashDelayWorker;

    private boolean appDataLoaded;
    /**
     * Set when the user tapped, or the timer expired, before the data had loaded, so that
     * onAppDataLoad then leaves at once.
     */
    private boolean proceedOnLoad;
    /**
     * Guards against leaving the splash screen twice, since the tap, the timer and the load
     * callback can each trigger it, and against leaving it once it is destroyed.
     */
    private boolean activityFinished;


    public static void startActivity(Context parent)
    {
        Intent intent = new Intent(parent, MyEventAppActivity.class);
        parent.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appState = new AppState(this);

        setContentView(R.layout.activity_splash);
        // Shows the splash URL saved on an earlier launch right away. A null URL is skipped inside
        // setSplashBackground.
        setSplashBackground(appState.getSplashScreenURL());

        appDataLoaded = false;
        // Both flags are set before loadData, which reports back to onAppDataLoad.
        proceedOnLoad = false;
        appState.loadData(this);

        ImageView backgroundView = (ImageView) findViewById(R.id.splash_img);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A tap before the data is ready only marks the request, and the load callback
                // then carries it out.
                if (appDataLoaded) {
                    proceedToFirstActivity();
                } else {
                    proceedOnLoad = true;
                }
            }
        });

        // Leave the splash screen after a short delay

        splashDelayHandler = new Handler(getMainLooper());
        splashDelayWorker = new Runnable() {
            @Override
            public void run()
            {
                if (appDataLoaded) {
                    proceedToFirstActivity();
                } else {
                    proceedOnLoad = true;
                }
            }
        };

        // After 3000 ms the same rule applies: proceed if the data is loaded, otherwise let the
        // load proceed.
        splashDelayHandler.postDelayed(splashDelayWorker, 3000);

        activityFinished = false;
    }


    @Override
    public void onAppDataLoad(AppData appData)
    {
        appDataLoaded = true;

        // Once the screen has been left or destroyed, a late load does nothing more than set the
        // loaded flag.
        if (!activityFinished) {
            if (proceedOnLoad) {
                proceedToFirstActivity();
            } else {
                // With no tap or timeout yet, the best-fitting image is shown while the screen
                // waits. If no image can be found, the screen leaves at once.
                Image splashScreenImage = findBestSplashScreen(appData);

                if (splashScreenImage == null) {
                    proceedToFirstActivity();
                } else {
                    // The URL is saved so that the next launch can show this image immediately in
                    // onCreate.
                    appState.setSplashScreenURL(splashScreenImage.getSafeURL());
                    setSplashBackground(splashScreenImage.getSafeURL());
                }
            }
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();

        appState.initLanguage();
        appState.addListener(this);

        Intent synchronizer = new Intent(this.getApplicationContext(), DataSynchronizer.class);
        startService(synchronizer);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        appState.removeListener(this);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Left by Back (or otherwise destroyed), the splash screen must not open the app later.
        activityFinished = true;
        // Removing the pending timer keeps it from firing after destruction.
        splashDelayHandler.removeCallbacks(splashDelayWorker);
    }


    @Override
    public void onAppDataChanged(AppData appData)
    {

    }


    /**
     * Any exception during the lookup is logged and yields null, which makes onAppDataLoad leave
     * the splash screen at once.
     */
    private Image findBestSplashScreen(AppData appData)
    {
        Image selectedImage = null;

        try {
            List<Image> candidateImages = appData.getFestival().getSplashScreenBackgrounds();
            selectedImage = ImageLoader.findBestFit(candidateImages, this);
        } catch (Exception e) {
            Log.e(TAG, "Failed to find best splash screen", e);
        }

        return selectedImage;
    }


    /**
     * The view's tag holds the URL of the image currently loaded. Loading the same URL again is
     * skipped, for example when the image chosen on load matches the one saved from the last
     * launch.
     */
    private void setSplashBackground(URL background)
    {
        if (background != null) {
            ImageView backgroundView = (ImageView) findViewById(R.id.splash_img);

            // Assign a new image only if it is different than the current one

            if (backgroundView.getTag() == null ||
                !backgroundView.getTag().equals(background))
            {
                ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);
                ImageLoader imageLoader = new ImageLoader(this);
                imageLoader.loadInto(background, backgroundView, loadingIndicator);

                backgroundView.setTag(background);
            }
        }
    }


    private void proceedToFirstActivity()
    {
        if (!activityFinished) {
            activityFinished = true;
            // Cancels the timer, so a tap or load that leaves early is not followed by a second
            // attempt.
            splashDelayHandler.removeCallbacks(splashDelayWorker);
            List<Image> splashImageCandidates = null;
            boolean childSelectionRequired = false;

            // Launches are counted separately for each preferred language.
            appState.getStats().getCounter(Counter.Type.APP_LAUNCH,
                appState.getPreferredLanguage()).increment();

            // No app id selected yet

            if (appState.getAppId() == AppState.APP_ID_NOT_FOUND) {
                // Reads the data directly through the no-argument loadData, since the choice below
                // depends on the festival tree.
                AppData appData = appState.loadData();
                Festival festival = appData.getFestival();

                Festival parentFestival = festival.getParent();

                // Having a parent means this festival is the child already chosen. If the parent
                // has more than one child, selection is still required; with exactly one, this
                // festival's id is stored.
                if (parentFestival != null) {
                    // In the case of realised parent festivals, 'festival' is set to the selected
                    // child festival
                    if (parentFestival.getChildren().size() > 1) {
                        childSelectionRequired = true;
                    } else {
                        appState.setAppId(festival.getId());
                        splashImageCandidates = festival.getSplashScreenBackgrounds();
                    }
                } else if (festival.getChildren().size() > 1) {
                    // A top-level festival with two or more children needs the user to choose one.
                    childSelectionRequired = true;
                } else if (festival.getChildren().size() == 1) {
                    // With exactly one child, that child is chosen automatically, and its id and
                    // splash images are used.
                    appState.setAppId(festival.getChildren().get(0).getId());
                    splashImageCandidates = festival.getChildren().get(0).getSplashScreenBackgrounds();
                } else {
                    // A festival with no children uses its own id.
                    appState.setAppId(festival.getId());
                    splashImageCandidates = festival.getSplashScreenBackgrounds();
                }
            }

            // The candidate images stay null when an app id was already stored or when the user
            // must choose a child. In those cases the landing screen opens without a splash image.
            if (childSelectionRequired) {
                ChildSelectionActivity.startActivityInitialSelection(this);
            } else if (splashImageCandidates != null) {
                Image bestFitSplashScreenImage = ImageLoader.findBestFit(splashImageCandidates, this);

                if (bestFitSplashScreenImage != null) {
                    LandingActivity.startActivity(this, bestFitSplashScreenImage.getSafeURL());
                } else {
                    LandingActivity.startActivity(this);
                }
            } else {
                LandingActivity.startActivity(this);
            }

            // Finishing the splash screen keeps Back from returning to it after navigation.
            finish();
        }
    }
}
