package com.miretra.mea2;

import static com.miretra.mea2.AppSteps.loadAsSplash;
import static com.miretra.mea2.AppSteps.follow;
import static com.miretra.mea2.AppSteps.landing;
import static com.miretra.mea2.AppSteps.pressLandingButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.activities.CalendarActivity;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.fragments.AppVersionUpdateDialog;
import com.miretra.mea2.activities.fragments.EventsFragment;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.services.DataSynchronizer;

import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.StatsData;
import com.miretra.mea2.models.UserData;
import com.miretra.util.JSONUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app and its back end (the local stand-in server): background sync, the update prompt,
 * usage counters, and the page values pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private static final String API = AppConfig.API_PREFIX + AppConfig.APP_ID + AppConfig.API_SUFFIX;

    private Context context;

    @Before
    public void setUp() throws Exception {
        LocalServer.ensureStarted();
        FreshProcess.reset();
        // Background loads run at once; their results still reach the UI thread through its queue.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        context = RuntimeEnvironment.getApplication();
    }

    /** J26: an event changed on the server reaches the open calendar through the synchroniser. */
    @Test
    public void aChangeOnTheServerReachesTheOpenCalendar() throws Exception {
        CalendarActivity calendar = follow(pressLandingButton(landing(context), "calendar"), CalendarActivity.class);
        Intent synchronizer = shadowOf((Application) context).getNextStartedService();
        assertEquals(DataSynchronizer.class.getName(), synchronizer.getComponent().getClassName());
        String title = eventTitle(calendar, 101);
        assertNotNull(title);

        request("PUT", API + "/events/101", "{\"en\": {\"title\": \"" + title + " (moved)\"}}");
        ServiceController<DataSynchronizer> service = Robolectric.buildService(DataSynchronizer.class, synchronizer)
                .create().startCommand(0, 1);
        try {
            for (int i = 0; i < 500 && !(title + " (moved)").equals(eventTitle(calendar, 101)); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(title + " (moved)", eventTitle(calendar, 101));
        } finally {
            service.destroy();
            request("PUT", API + "/events/101", "{\"en\": {\"title\": \"" + title + "\"}}");
        }
    }

    /** J27: a higher version code on the server is offered on the landing screen, once a day. */
    @Test
    public void aNewerVersionIsOfferedOnceADay() throws Exception {
        String current = request("GET", API + "/client/android", null);
        JSONObject newer = new JSONObject(current).put("version", "2.0").put("versionCode", 2);
        request("PUT", API + "/client/android", newer.toString());
        try {
            LandingActivity landing = landing(context);
            DialogFragment offer = (DialogFragment) landing.getSupportFragmentManager()
                    .findFragmentByTag(AppVersionUpdateDialog.TAG);
            assertNotNull(offer);
            assertEquals("Update available", shadowOf((AlertDialog) offer.getDialog()).getTitle().toString());

            // Later the same day the landing screen does not ask again.
            landing = landing(context);
            assertNull(landing.getSupportFragmentManager().findFragmentByTag(AppVersionUpdateDialog.TAG));
        } finally {
            request("PUT", API + "/client/android", current);
        }
    }

    /** J8: values set in a page's form, in any script, are pushed to the server with the next synchronisation. */
    @Test
    public void pageValuesArePushedToTheServer() throws Exception {
        AppState appState = new AppState(context);
        AppData appData = loadAsSplash(appState);
        UserData user = appState.getUser();
        user.setPageValue(202, "name", "Zoë Ōtsuka 大塚");
        // The open screen listens, so the synchroniser runs.
        appState.addListener(new AppData.AppDataListener() {
            @Override
            public void onAppDataChanged(AppData data) {
            }
        });

        assertTrue(appState.trySynchronize());

        String uid = JSONUtils.loadJSONObjectFromFile(context, "user" + appData.getFestival().getId() + ".json")
                .getString("uid");
        JSONArray pushed = new JSONArray(request("GET", API + "/user/" + uid + "/page-data", null));
        assertEquals(1, pushed.length());
        assertEquals(202, pushed.getJSONObject(0).getLong("pageId"));
        assertEquals("name", pushed.getJSONObject(0).getString("name"));
        assertEquals("Zoë Ōtsuka 大塚", pushed.getJSONObject(0).getString("value"));
        assertFalse(user.needsDataPushing());
    }

    /** A full download keeps each event and page whole in a file of its own, and closes them all. */
    @Test
    public void aFullDownloadClosesTheFilesItWrites() throws Exception {
        assertTrue(new AppData(context, AppConfig.APP_ID, "en").update());

        assertTrue(new File(context.getFilesDir(), "events-101").exists());
        assertTrue(new File(context.getFilesDir(), "pages-201").exists());
        assertEquals(0, openFilesIn(context.getFilesDir()));
    }

    /** J28: counts kept across a restart of the app are all posted, then cleared. */
    @Test
    public void usageCountersAreKeptAndPosted() throws Exception {
        String key = "launch:mobile:fr";
        long before = serverCount(key);

        new StatsData(context, AppConfig.APP_ID).getCounter(Counter.Type.APP_LAUNCH, "fr").increment();
        // The app starts again: a new StatsData reads the counts saved by the last one.
        StatsData stats = new StatsData(context, AppConfig.APP_ID);
        stats.getCounter(Counter.Type.APP_LAUNCH, "fr").increment();

        assertTrue(stats.synchronize());
        assertEquals(before + 2, serverCount(key));
        // Posted counts are not posted twice.
        assertTrue(stats.synchronize());
        assertEquals(before + 2, serverCount(key));
    }

    /** From the launcher: the splash screen, then the landing screen it moves on to. */
    /** The title in the calendar's first tab's row for that event. */
    private static String eventTitle(CalendarActivity calendar, long eventId) {
        ViewPager pager = (ViewPager) calendar.findViewById(R.id.pager);
        ListView list = ((EventsFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Event && ((Event) item).getId() == eventId) {
                return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.event_title))
                        .getText().toString();
            }
        }
        return null;
    }

    private static long serverCount(String key) throws Exception {
        JSONObject totals = new JSONObject(request("GET", API + "/stats", null));
        return totals.optLong(key, 0);
    }

    /** How many of the files in the folder this process holds open (Linux: /proc/self/fd). */
    private static int openFilesIn(File folder) throws Exception {
        File[] open = new File("/proc/self/fd").listFiles();
        int count = 0;
        for (File fd : open) {
            try {
                count += Files.readSymbolicLink(fd.toPath()).startsWith(folder.getCanonicalFile().toPath()) ? 1 : 0;
            } catch (IOException closed) {
                // closed while listed
            }
        }
        return count;
    }

    static String request(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        in.close();
        return text.toString("UTF-8");
    }
}
