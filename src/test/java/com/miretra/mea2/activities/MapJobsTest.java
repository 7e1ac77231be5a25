/*
 * Tests the map screens by driving the app from the landing screen's map and page buttons. It
 * covers the map landing with its directions and illustrated map, MapDisplayActivity's markers and
 * its places and routes tabs, and what a tap on a marker's info window starts. A LocalServer
 * started once for the class serves the route data, and setUp turns wifi on so network loads are
 * allowed; one test turns it off after the map opens. Helpers read the GoogleMap from the fragment
 * tagged map, switch TabHost tabs and read or click list rows. They idle the main looper after
 * each switch or click so queued UI work runs before the assertions.
 */
package com.miretra.mea2.activities;

import static com.miretra.mea2.AppSteps.follow;
import static com.miretra.mea2.AppSteps.landing;
import static com.miretra.mea2.AppSteps.pressLandingButton;
import static com.miretra.mea2.AppSteps.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapContents;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miretra.mea.adtran.R;
import com.miretra.mea2.FreshProcess;
import com.miretra.mea2.activities.fragments.GoogleMapFragment;
import com.miretra.mea2.views.ZoomableImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The map landing screen, the map with its places, and the routes, reached from the landing
 * screen's map button.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test and not stopped here, the server is shared by every test of
        // the class.
        LocalServer.ensureStarted();
    }

    @Before
    public void setUp() {
        FreshProcess.reset();
        // Background loads run at once; their results still reach the UI thread through its queue.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        context = RuntimeEnvironment.getApplication();
        // Wifi is on by default so route taps can reach the server; the no-network test turns it
        // off only after the map has opened.
        wifi(context, true);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as AsyncTask results and fragment
        // transactions, so their effects are visible to the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private MapDisplayActivity openMap() {
        // Goes the user's way to the map: the landing's map button opens the map landing, whose
        // google_map_button opens MapDisplayActivity.
        LandingActivity landing = landing(context);
        pressLandingButton(landing, "map");
        MapLandingActivity mapLanding = follow(landing, MapLandingActivity.class);
        mapLanding.findViewById(R.id.google_map_button).performClick();
        return follow(mapLanding, MapDisplayActivity.class);
    }

    private static GoogleMap map(MapDisplayActivity activity) {
        // The cast assumes the fragment tagged map is a GoogleMapFragment; if no fragment has that
        // tag the call fails with a NullPointerException.
        GoogleMapFragment fragment = (GoogleMapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        return fragment.getMap();
    }

    private static List<String> titles(List<Marker> markers) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : markers) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static ListView selectTab(MapDisplayActivity activity, String tag) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling lets the tab change and its fragment transaction complete, so the fragment found
        // by the same tag has a view.
        idle();
        // The support library wraps a fragment's own view.
        return (ListView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()).getChildAt(0);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Each row is read as its adapter item's toString, so the text checked is what the item
        // prints, not the drawn row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    private static void clickRow(ListView list, int position) {
        // No row view is passed and the position doubles as the row id; idling afterwards lets the
        // work the click posted run before the checks.
        list.performItemClick(null, position, position);
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void j14_mapLandingShowsDirectionsTheZoomableMapAndTheMapButton() throws Exception {
        LandingActivity landing = landing(context);
        pressLandingButton(landing, "map");
        MapLandingActivity mapLanding = follow(landing, MapLandingActivity.class);

        assertEquals("Map", mapLanding.getTitle().toString());
        WebView directions = (WebView) mapLanding.findViewById(R.id.map_directions);
        // The directions are loaded as HTML data, so the check reads the data of the last
        // loadDataWithBaseURL call rather than a URL.
        assertTrue(shadowOf(directions).getLastLoadDataWithBaseURL().data.contains("Metro Harbour station"));

        // The festival's map, as a thumbnail, opens in the zoomable view.
        assertNotNull(((BitmapDrawable) ((ImageView) mapLanding.findViewById(R.id.graphical_map_button)).getDrawable()).getBitmap());
        mapLanding.findViewById(R.id.graphical_map_button).performClick();
        IllustratedMapActivity illustrated = follow(mapLanding, IllustratedMapActivity.class);
        ZoomableImageView zoomable = (ZoomableImageView) illustrated.findViewById(R.id.illustratedMapView);
        // The view's bitmap field is read through reflection; a null value would mean the
        // illustrated map was never set.
        Field bitmap = ZoomableImageView.class.getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        assertNotNull(bitmap.get(zoomable));

        // The same map landing is used again, since the illustrated map was opened on top of it.
        mapLanding.findViewById(R.id.google_map_button).performClick();
        MapDisplayActivity map = follow(mapLanding, MapDisplayActivity.class);
        assertEquals("Map", map.getTitle().toString());
    }

    /** The first clickable view holding the given one: a marker's info window is tapped as a whole. */
    private static View clickableAncestor(View view) {
        // The walk starts with the given view itself, so a view that is already clickable is
        // returned unchanged.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void j15_mapShowsAMarkerPerPlaceAndThePlacesTabHighlightsOneWithDirections() throws Exception {
        // The places list goes by weight: the Main Stage made the heaviest comes last.
        JSONObject store = FreshProcess.bundledStore(context);
        // Weight 9 on the first place in the store makes the two orders differ: the markers keep
        // Main Stage first, while the places tab puts it last.
        store.getJSONArray("places").getJSONObject(0).put("weight", 9);
        FreshProcess.installStore(context, store);

        MapDisplayActivity activity = openMap();
        GoogleMap map = map(activity);
        List<Marker> markers = MapContents.markers(map);
        assertEquals(Arrays.asList("Main Stage", "Harbour Square", "Food Court"), titles(markers));
        for (Marker marker : markers) {
            // Each place's marker has its first tag's icon.
            assertNotNull(marker.getTitle(), marker.getIcon());
        }

        ListView places = selectTab(activity, "places");
        assertEquals(Arrays.asList("Harbour Square", "Food Court", "Main Stage"), rows(places));
        // Row 1 is Food Court in the weight-ordered list above, so the window and camera checks
        // below are about that place.
        clickRow(places, 1);

        // Back on the map, the place's info window is open and the camera is on it.
        assertEquals("Food Court", text(activity, R.id.map_marker_info_window_title));
        assertEquals("5 Market Street", text(activity, R.id.map_marker_info_window_address));
        assertEquals(View.GONE, activity.findViewById(R.id.map_marker_info_window_phone).getVisibility());
        // The 1e-9 tolerance compares the camera target with the place's latitude; zoom 14 is
        // compared exactly.
        assertEquals(45.505, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14.0f, map.getCameraPosition().zoom, 0);

        // Where the phone's position is unknown, a tap on the window shows the place in a maps app.
        clickableAncestor(activity.findViewById(R.id.map_marker_info_window_title)).performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // With no known position the intent is a geo URI centred on 0,0, queried with the place's
        // coordinates and its name in brackets, the space encoded as a plus.
        assertEquals("geo:0,0?q=45.505,-73.56(Food+Court)", directions.getDataString());
    }

    @Test
    public void j15_aPlaceOpenedFromAPageIsHighlightedAndItsWindowGivesDirectionsFromHere() {
        // A phone that knows where it is.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.503);
        here.setLongitude(-73.566);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        LandingActivity landing = landing(context);
        pressLandingButton(landing, "page");
        PageDetailsActivity page = follow(landing, PageDetailsActivity.class);
        page.findViewById(R.id.page_map_place).performClick();
        MapDisplayActivity activity = follow(page, MapDisplayActivity.class);

        // Opened from a page, the map screen takes that page's title and opens the info window of
        // the page's place, here with a phone number shown.
        assertEquals("The Night Orchestra", activity.getTitle().toString());
        assertEquals("Main Stage", text(activity, R.id.map_marker_info_window_title));
        assertEquals("+1 514 555 0110", text(activity, R.id.map_marker_info_window_phone));
        LatLng target = map(activity).getCameraPosition().target;
        assertEquals(45.5017, target.latitude, 1e-9);
        assertEquals(-73.5673, target.longitude, 1e-9);

        clickableAncestor(activity.findViewById(R.id.map_marker_info_window_title)).performClick();
        // With a position, the tap builds a directions URL from the last known position, saddr
        // 45.503,-73.566, to the place, daddr 45.5017,-73.5673, the values set above.
        assertEquals("http://maps.google.com/maps?saddr=45.503,-73.566&daddr=45.5017,-73.5673&dirflg=d",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void j16_theRoutesTabDrawsTheRouteFromItsKml() {
        MapDisplayActivity activity = openMap();
        GoogleMap map = map(activity);

        // One route: no "all routes" row.
        ListView routes = selectTab(activity, "routes");
        assertEquals(Arrays.asList("Lantern Parade route"), rows(routes));
        clickRow(routes, 0);

        // The KML from the server is drawn on the map, the map tab shown.
        assertEquals("map", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        // The route's polyline has five points; the first and last checked coordinates come from
        // the KML the local server returns.
        List<PolylineOptions> lines = MapContents.polylines(map);
        assertEquals(1, lines.size());
        List<LatLng> points = lines.get(0).getPoints();
        assertEquals(5, points.size());
        assertEquals(45.5075, points.get(0).latitude, 1e-9);
        assertEquals(-73.5540, points.get(0).longitude, 1e-9);
        assertEquals(-73.5673, points.get(4).longitude, 1e-9);
    }

    @Test
    public void j16_withoutNetworkARouteTapSaysSoAndDrawsNothing() {
        MapDisplayActivity activity = openMap();
        // Wifi goes off only after the map is open, so the map itself loads and only the route tap
        // meets the lost network.
        wifi(context, false);

        ListView routes = selectTab(activity, "routes");
        clickRow(routes, 0);

        assertEquals(context.getString(R.string.message_no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(MapContents.polylines(map(activity)).isEmpty());
        // With the load refused the tabs stay on routes instead of switching to map as in the test
        // above.
        assertEquals("routes", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }
}
