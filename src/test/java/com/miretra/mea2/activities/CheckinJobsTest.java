/*
 * Runs the check-in flows end to end under Robolectric against a local HTTP server started once
 * for the class. setUp resets process state, makes AsyncTasks run inline, and gives the device GPS
 * with a last known position and Wi-Fi. A test picks a Facebook identity through a system
 * property, which signOut clears afterwards. Screens are reached from the landing activity with
 * AppSteps helpers. The CheckinService a screen starts is found among the started services and run
 * by hand through a ServiceController, and results are checked on screen and by reading the
 * server's check-in list as another user.
 */
package com.miretra.mea2.activities;

import static com.miretra.mea2.AppSteps.follow;
import static com.miretra.mea2.AppSteps.landing;
import static com.miretra.mea2.AppSteps.pressLandingButton;
import static com.miretra.mea2.AppSteps.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.maps.MapContents;
import com.google.android.gms.maps.model.Marker;
import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppConfig;
import com.miretra.mea2.FreshProcess;
import com.miretra.mea2.activities.fragments.GoogleMapFragment;
import com.miretra.mea2.activities.fragments.LocationDisabledDialog;
import com.miretra.mea2.services.CheckinService;
import com.miretra.util.IOUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Checking in and out, anonymously or with Facebook, and the friends checked in, reached from the
 * landing screen's check-in and map buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinJobsTest {

    private Application context;
    private LocationManager locationManager;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once, before the tests in this class, ahead of any HTTP call from the service or
        // from checkedInSeenBy.
        LocalServer.ensureStarted();
    }

    @Before
    public void setUp() {
        FreshProcess.reset();
        // AsyncTask work runs on the calling thread, so a click's background task has finished
        // before idle runs what it posted.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        context = RuntimeEnvironment.getApplication();
        // A phone with GPS, switched on, that knows where it is, on Wi-Fi.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service posts this last known position at once; its latitude, 45.5030, is what the
        // tests later read back from the server.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(45.5030, -73.5660));
        wifi(context, true);
    }

    @After
    public void signOut() {
        // Clears the identity so the next test starts with none; the refused-login test depends on
        // having no identity set.
        System.clearProperty(Session.IDENTITY_PROPERTY);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void idle() {
        // Runs only messages already due; delayed ones such as the polling cycle need
        // idleMainLooper with a duration.
        ShadowLooper.idleMainLooper();
    }

    private CheckinActivity openCheckin(LandingActivity landing) {
        pressLandingButton(landing, "checkin");
        return follow(landing, CheckinActivity.class);
    }

    private static String message(CheckinActivity activity) {
        // The message is HTML loaded into a WebView; the shadow keeps the last data passed to
        // loadDataWithBaseURL, so tests search that text.
        return shadowOf((WebView) activity.findViewById(R.id.checkinMessageWebView)).getLastLoadDataWithBaseURL().data;
    }

    private static String button(CheckinActivity activity) {
        return ((TextView) activity.findViewById(R.id.checkinButton)).getText().toString();
    }

    /** The check-in service the screen started, if any (screens start the data sync too). */
    private Intent startedCheckinService() {
        // Drains the started-services queue until a CheckinService intent appears; other intents
        // met on the way are consumed, and null means none was started.
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            if (CheckinService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** The check-in service the screen started, run as the system runs it. */
    private ServiceController<CheckinService> runCheckinService() {
        Intent started = startedCheckinService();
        assertNotNull("no check-in service started", started);
        // create, then startCommand with start id 1, replays what the system does with the started
        // intent; idle then runs the work it posted.
        ServiceController<CheckinService> service = Robolectric.buildService(CheckinService.class, started).create();
        service.startCommand(0, 1);
        idle();
        return service;
    }

    /** Who the festival's server says is checked in, as seen by the given Facebook user. */
    private static JSONArray checkedInSeenBy(String facebookId) throws Exception {
        // Same address the app calls, with the viewer's Facebook id in the query string.
        URL url = new URL(AppConfig.API_PREFIX + AppConfig.APP_ID + AppConfig.API_SUFFIX + "/checkins?fbid=" + facebookId);
        InputStream in = url.openStream();
        try {
            // Reads the whole body and parses it as a JSON array of check-ins; the finally block
            // closes the stream even when parsing throws.
            return new JSONArray(new String(IOUtils.readFullBytes(in), "UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * Returns the first check-in with that identityId, or null when that identity is not checked
     * in, which the checkout assertion relies on.
     */
    private static JSONObject find(JSONArray checkins, String identityId) throws Exception {
        for (int i = 0; i < checkins.length(); i++) {
            if (identityId.equals(checkins.getJSONObject(i).getString("identityId"))) {
                return checkins.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void j17_checkInWithFacebookPostsCheckinMovesAndCheckout() throws Exception {
        // The property holds an id and a display name split by a colon; the server then shows the
        // id as identityId and the name as label.
        System.setProperty(Session.IDENTITY_PROPERTY, "100001:Alex Martin");
        CheckinActivity checkin = openCheckin(landing(context));
        assertEquals("Check in", checkin.getTitle().toString());
        assertTrue(message(checkin).contains("You are not checked in."));
        // Facebook is the default.
        assertTrue(((CheckBox) checkin.findViewById(R.id.checkinToFacebook)).isChecked());

        checkin.findViewById(R.id.checkinButton).performClick();
        idle();
        assertEquals(checkin.getString(R.string.button_label_checkout), button(checkin));
        assertTrue(message(checkin).contains("You are checked in with Facebook."));

        // The service checks in at once where the phone is, for the others to see.
        ServiceController<CheckinService> service = runCheckinService();
        // Read as a different user, 100002, since the list is what others see.
        JSONObject me = find(checkedInSeenBy("100002"), "100001");
        assertNotNull(me);
        assertEquals("Alex Martin", me.getString("label"));
        assertEquals(45.5030, me.getDouble("latitude"), 1e-9);

        // A moving interval later it asks for a fix; a move farther than a few metres is posted.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        shadowOf(locationManager).simulateLocation(at(45.5060, -73.5580));
        idle();
        me = find(checkedInSeenBy("100002"), "100001");
        assertEquals(45.5060, me.getDouble("latitude"), 1e-9);
        assertEquals(-73.5580, me.getDouble("longitude"), 1e-9);

        // Checking out stops the service, which says so to the server.
        checkin.findViewById(R.id.checkinButton).performClick();
        // Robolectric only records the stop, so destroy is called by hand to run the service's
        // teardown, after which the server no longer lists the user.
        assertEquals(CheckinService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(find(checkedInSeenBy("100002"), "100001"));
        assertEquals(checkin.getString(R.string.button_label_checkin), button(checkin));
        assertTrue(message(checkin).contains("You are not checked in."));
    }

    /** Started again once signed in with Facebook, the service keeps one polling cycle, not two. */
    @Test
    public void aSecondStartReplacesThePollingCycle() throws Exception {
        // Started with no intent; the main queue size after idling counts the messages its polling
        // keeps pending.
        ServiceController<CheckinService> service = Robolectric.buildService(CheckinService.class).create();
        service.startCommand(0, 1);
        idle();
        ShadowPausedMessageQueue mainQueue = Shadow.extract(Looper.getMainLooper().getQueue());
        int pending = mainQueue.internalGetSize();

        // startService sends a new intent with a Facebook id, which is handed by hand to the same
        // running instance with start id 2, as a second start would be.
        CheckinService.startService(context, "100001");
        service.get().onStartCommand(startedCheckinService(), 0, 2);
        idle();

        // Same number of pending messages, so the second start replaced the earlier cycle rather
        // than adding one, and posted the position at once under the new id.
        assertEquals(pending, mainQueue.internalGetSize());
        assertEquals(45.5030, find(checkedInSeenBy("100002"), "100001").getDouble("latitude"), 1e-9);
        service.destroy();
    }

    @Test
    public void checkInAskedForLocationThenRefusedByFacebookThenAnonymous() throws Exception {
        CheckinActivity checkin = openCheckin(landing(context));

        // No location service on: the dialog offers the settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        checkin.findViewById(R.id.checkinButton).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) checkin.getSupportFragmentManager().findFragmentByTag(LocationDisabledDialog.TAG);
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(checkin).getNextStartedActivity().getAction());

        // Location on, but Facebook refuses the login: a message, and still checked out.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No identity property is set in this test, so the Facebook login fails; the screen stays
        // checked out and no service starts.
        checkin.findViewById(R.id.checkinButton).performClick();
        idle();
        assertEquals(checkin.getString(R.string.message_facebook_checkin_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(checkin.getString(R.string.button_label_checkin), button(checkin));
        assertNull(startedCheckinService());

        // Without Facebook the check-in is anonymous.
        ((CheckBox) checkin.findViewById(R.id.checkinToFacebook)).setChecked(false);
        checkin.findViewById(R.id.checkinButton).performClick();
        idle();
        assertEquals(checkin.getString(R.string.button_label_checkout), button(checkin));
        assertTrue(message(checkin).contains("You are checked in anonymously."));
        Intent service = startedCheckinService();
        // The extra's key is the service's canonical class name plus ".facebookUserId"; an
        // anonymous start carries no such extra.
        assertFalse(service.hasExtra(CheckinService.class.getCanonicalName() + ".facebookUserId"));
    }

    @Test
    public void outsideTheCheckinWindowTheScreenSaysSoWithoutAButton() throws Exception {
        JSONObject store = FreshProcess.bundledStore(context);
        // Replaces the bundled windows with one range that has already ended, so the screen
        // explains when check-in opens and hides its button.
        store.getJSONObject("festival").put("checkinTimeRanges", new JSONArray()
                .put(new JSONObject().put("start", "2015-07-01T18:00:00-0400").put("end", "2015-07-05T23:00:00-0400")));
        FreshProcess.installStore(context, store);

        CheckinActivity checkin = openCheckin(landing(context));

        assertTrue(message(checkin).contains("Check-in opens during the festival."));
        assertEquals(View.GONE, checkin.findViewById(R.id.checkinButton).getVisibility());
    }

    @Test
    public void j18_friendsCheckedInAreListedAndShownOnTheMap() throws Exception {
        System.setProperty(Session.IDENTITY_PROPERTY, "100001:Alex Martin");
        LandingActivity landing = landing(context);
        CheckinActivity checkin = openCheckin(landing);
        checkin.findViewById(R.id.checkinButton).performClick();
        idle();
        // Checks the user in and runs the service so the server lists them, which the friends list
        // must then leave out.
        runCheckinService();

        pressLandingButton(landing, "map");
        MapLandingActivity mapLanding = follow(landing, MapLandingActivity.class);
        mapLanding.findViewById(R.id.google_map_button).performClick();
        MapDisplayActivity map = follow(mapLanding, MapDisplayActivity.class);

        // The others checked in with Facebook, not the user, each with a marker.
        ((TabHost) map.findViewById(android.R.id.tabhost)).setCurrentTabByTag("friends");
        idle();
        // The friends fragment's root view holds the list as its first child.
        ListView friends = (ListView) ((ViewGroup) map.getSupportFragmentManager().findFragmentByTag("friends").getView()).getChildAt(0);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            names.add(((TextView) friends.getAdapter().getView(i, null, friends).findViewById(R.id.friend_name)).getText().toString());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Sam Tremblay", "Robin Gagnon")));
        assertFalse(names.contains("Alex Martin"));

        // A tap shows the friend on the map.
        int sam = names.indexOf("Sam Tremblay");
        // A null view is enough here, since the listener acts on the position, the index of that
        // friend's name.
        friends.performItemClick(null, sam, sam);
        idle();
        assertEquals("map", ((TabHost) map.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals("Sam Tremblay", ((TextView) map.findViewById(R.id.map_marker_info_window_title)).getText().toString());
        GoogleMapFragment mapFragment = (GoogleMapFragment) map.getSupportFragmentManager().findFragmentByTag("map");
        List<String> markers = new ArrayList<String>();
        // MapContents lists the markers added to the map in order, so an index in this titles list
        // also picks the matching marker below.
        for (Marker marker : MapContents.markers(mapFragment.getMap())) {
            markers.add(marker.getTitle());
        }
        assertTrue(markers.toString(), markers.containsAll(Arrays.asList("Sam Tremblay", "Robin Gagnon")));
        // A friend's marker carries the profile picture, the size the map asked for.
        assertEquals(map.getResources().getDimensionPixelSize(R.dimen.facebook_profile_picture_in_map_size),
                MapContents.markers(mapFragment.getMap()).get(markers.indexOf("Sam Tremblay")).getIcon().getBitmap().getWidth());
        assertEquals(45.5030, mapFragment.getMap().getCameraPosition().target.latitude, 1e-9);
    }
}
