/*
 * Builds a tabbed map screen once the shared app data has loaded. The map tab is always added,
 * while the places, friends and routes tabs are added only when there is something to show in
 * them. The static starters first check that Google Play services are available and otherwise show
 * that library's error dialog instead of opening the screen. onCreate prepares the tab host before
 * it requests data, so onAppDataLoad can add tabs to it. After that, displayPlace, displayFriend
 * and displayRoutes push a selection into the map fragment and bring its tab to the front.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabWidget;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.FriendsFragment;
import com.miretra.mea2.activities.fragments.GoogleMapFragment;
import com.miretra.mea2.activities.fragments.PlacesFragment;
import com.miretra.mea2.activities.fragments.RoutesFragment;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.Route;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.util.network.NetworkUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class MapDisplayActivity extends ActionBarFragmentActivity implements
    AppState.OnAppDataLoadedListener
{
    private static final String TAG = MapDisplayActivity.class.getCanonicalName();
    private static final String MAP_TAB = "map";
    private static final String PLACES_TAB = "places";
    private static final String FRIENDS_TAB = "friends";
    private static final String ROUTES_TAB = "routes";
    /**
     * Key under which the Facebook user id is handed to the map and friends fragments; it is built
     * from the canonical class name.
     */
    public static final String BUNDLE_KEY_FACEBOOK_USER_ID = TAG + ".facebookUserId";

    private FragmentTabHost mTabHost;
    private AppState appState;

    /**
     * A negative highlightedPlaceId means no highlight. The extra is added only when the id is
     * above -1, so an id of 0 is still passed on, while -1 leaves the intent without it.
     */
    public static final void startActivity(Activity parent, CharSequence title,
        long highlightedPlaceId)
    {
        int mapsStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parent);

        if (mapsStatus == ConnectionResult.SUCCESS) {
            Intent intent = new Intent(parent, MapDisplayActivity.class);
            intent.putExtra("title", title);

            if (highlightedPlaceId > -1) {
                intent.putExtra(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, highlightedPlaceId);
            }

            parent.startActivity(intent);
        } else {
            // Request code 0; in this case the dialog is shown in place of the map screen, and
            // nothing is started.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(mapsStatus, parent, 0);
            errorDialog.show();
        }
    }


    /**
     * Passes -1, so the intent carries no highlighted-place extra.
     */
    public static final void startActivity(Activity parent, CharSequence title)
    {
        startActivity(parent, title, -1);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appState = new AppState(this);

        setContentView(R.layout.activity_map_display);

        // The title extra comes from startActivity. When the screen is launched any other way, the
        // generic map title resource is used.
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getExtras().getCharSequence("title"));
        } else {
            setTitle(R.string.google_map_title);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The host must be set up here, before loadTabs calls addTab. R.id.realtabcontent is the
        // container that holds the tab fragments.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Registers this activity as the listener, so the tabs are built in onAppDataLoad and not
        // here.
        appState.loadData(this);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        appState.initLanguage();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean actionPerformed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes, returning to whatever screen started the map.
                finish();
            break;

            default:
                actionPerformed = super.onOptionsItemSelected(item);
        }

        return actionPerformed;
    }


    @Override
    public void onAppDataLoad(AppData appData)
    {
        // Each data load is counted as one Google map view.
        appState.getStats().getCounter(Counter.Type.MAP_GOOGLE).increment();

        // Check-in source 2 is Facebook
        boolean friendsTabEnabled = (appState.getCheckedInSource() == AppState.CHECKIN_FACEBOOK) &&
            NetworkUtils.isNetworkAvailable(this);

        // The friends tab needs a Facebook check-in and an available network. Only then is the
        // stored Facebook user id passed on, and otherwise null is passed.
        if (friendsTabEnabled) {
            loadTabs(appData, true, appState.getFacebookUserId());
        } else {
            loadTabs(appData, false, null);
        }
    }


    /**
     * Tabs are added in a fixed order: map, places, friends, routes. The map tab's tag, MAP_TAB,
     * is the fragment tag that display() later looks up.
     */
    private void loadTabs(AppData appData, boolean friendsTabEnabled, String facebookUserId)
    {
        boolean placesTabEnabled = !appData.getPlaces(true).isEmpty();
        boolean routesTabEnabled = !appData.getRoutes().isEmpty();

        // Map tab

        Bundle mapArguments = new Bundle();

        // The highlight id is copied only when the intent carries it. Because of the hasExtra
        // check, the -1 default is never actually read.
        if (getIntent().hasExtra(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID)) {
            long highlightedPlaceId = getIntent().getLongExtra(
                GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, -1);
            mapArguments.putLong(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, highlightedPlaceId);
        }

        // The map also receives the Facebook id, but only when the friends tab is enabled and an
        // id exists.
        if (friendsTabEnabled && facebookUserId != null) {
            mapArguments.putString(BUNDLE_KEY_FACEBOOK_USER_ID, facebookUserId);
        }

        mTabHost.addTab(mTabHost.newTabSpec(MAP_TAB).setIndicator(getString(
            R.string.tab_map_title)), GoogleMapFragment.class, mapArguments);

        // Places tab

        if (placesTabEnabled) {
            mTabHost.addTab(mTabHost.newTabSpec(PLACES_TAB).setIndicator(getString(
                R.string.tab_places_title)), PlacesFragment.class, null);
        }

        // Friends tab

        if (friendsTabEnabled) {
            // A friends tab with a null user id gets an empty argument bundle, not a missing one.
            Bundle tabArguments = new Bundle();

            if (facebookUserId != null) {
                tabArguments.putString(BUNDLE_KEY_FACEBOOK_USER_ID, facebookUserId);
            }

            mTabHost.addTab(mTabHost.newTabSpec(FRIENDS_TAB).setIndicator(getString(
                R.string.tab_friends_title)), FriendsFragment.class, tabArguments);
        }

        // Routes tab

        if (routesTabEnabled) {
            mTabHost.addTab(mTabHost.newTabSpec(ROUTES_TAB).setIndicator(getString(
                R.string.tab_routes_title)), RoutesFragment.class, null);
        }

        // Hide tabs, if not used

        if (!placesTabEnabled && !routesTabEnabled && !friendsTabEnabled) {
            // With only the map tab present, the tab strip is hidden so that the map alone fills
            // the screen.
            TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
            tabWidget.setVisibility(View.GONE);
        }
    }


    /**
     * Lets fragments request the data through this activity's AppState instead of creating their
     * own.
     */
    public void loadData(AppState.OnAppDataLoadedListener listener)
    {
        appState.loadData(listener);
    }


    /**
     * Passing null for the friend and the routes clears any earlier selection of those on the map.
     */
    public void displayPlace(Place highlightedPlace)
    {
        display(highlightedPlace, null, null);
    }


    public void displayFriend(CheckinInfo highlightedFriend)
    {
        display(null, highlightedFriend, null);
    }


    public void displayRoutes(List<Route> routes)
    {
        display(null, null, routes);
    }


    /**
     * All three setters are always called, so each call replaces the whole previous selection. If
     * the map fragment has not been created yet, nothing is set and the tab is not switched.
     */
    private void display(Place highlightedPlace, CheckinInfo highlightedFriend, List<Route> routes)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAP_TAB);

        if (fragment != null && fragment instanceof GoogleMapFragment) {
            GoogleMapFragment mapFragment = (GoogleMapFragment) fragment;
            mapFragment.setHighlightedPlace(highlightedPlace);
            mapFragment.setHighlightedFriend(highlightedFriend);
            mapFragment.setRoutes(routes);

            // Brings the map tab to the front so the user can see the new selection.
            mTabHost.setCurrentTabByTag(MAP_TAB);
        }
    }
}
