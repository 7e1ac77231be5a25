/*
 * Robolectric tests of the festival store as the screens read it after a cold start. Each test
 * gets a new AppState on the test application and loads through AppSteps.loadAsSplash, which
 * returns null if nothing arrives within 500 polls of 10 ms. The tests then check AppData,
 * UserData, the files in private storage, and the image cache. Some tests first edit the bundled
 * store JSON and install it before the load. The last test serves images over loopback to see what
 * gets cached.
 */
package com.miretra.mea2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Banner;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.models.UserData;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.util.ImageCache;
import com.miretra.util.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The festival store: first run from the bundled data, and the rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {

    private Context context;
    private AppState appState;

    /**
     * JUnit runs this before every test, so each test builds its own AppState after
     * FreshProcess.reset.
     */
    @Before
    public void setUp() {
        FreshProcess.reset();
        context = RuntimeEnvironment.getApplication();
        appState = new AppState(context);
    }

    @Test
    public void firstRunLoadsTheBundledFestival() throws Exception {
        AppData appData = AppSteps.loadAsSplash(appState);

        // Fails here if the load did not finish within the polling limit of loadAsSplash.
        assertNotNull(appData);
        assertTrue(appData.hasFinishedLoading());
        assertEquals(595, appData.getFestival().getId());
        assertEquals("Harbour Lights Festival", appData.getFestival().getTitle());
        // The asset is copied to private storage, which later runs read.
        assertTrue(new File(context.getFilesDir(), "app595.json").exists());

        List<String> functions = new ArrayList<String>();
        for (Button button : appData.getButtons()) {
            functions.add(button.getFunction());
        }
        // Comparing lists also checks the store's button order, which has 13 functions.
        assertEquals(Arrays.asList("calendar", "page", "page-list", "news", "souvenir-cam", "map", "link",
                "admission", "sponsors", "info", "checkin", "wham-city-lights", "artez"), functions);
        assertTrue(appData.getFestival().isCheckinEnabled());
        // Every image the store names is bundled under the name the image cache looks for.
        assertTrue(new ImageCache(context).contains(appData.findButton(901).getIcon().getURL()));
        assertEquals(1, appData.getRoutes().size());
        // The route's relative kmlUrl is resolved against AppConfig.API_PREFIX by
        // JsonRoute.getKmlURL.
        assertEquals(AppConfig.API_PREFIX + "595/routes/1201.kml",
                appData.getRoutes().get(0).getKmlURL().toExternalForm());
    }

    @Test
    public void onlyPublishedItemsForThisPlatformAreHandedOut() throws Exception {
        AppData appData = AppSteps.loadAsSplash(appState);

        List<Long> eventIds = new ArrayList<Long>();
        // A null filter asks for all events, sorted by start. The expected ids are those published
        // for this platform.
        for (Event event : appData.findEvents(null, Event.SORT_START)) {
            eventIds.add(event.getId());
        }
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L), eventIds);
        // Page 205 is left out of the store's answers, while page 201 is found.
        assertNull(appData.findPageById(205));
        assertNotNull(appData.findPageById(201));

        List<Long> bannerIds = new ArrayList<Long>();
        for (Banner banner : appData.getBanners(true)) {
            bannerIds.add(banner.getId());
        }
        assertEquals(Arrays.asList(801L, 802L), bannerIds);
    }

    @Test
    public void preferredLanguageComesFirstAndMissingTextsFallBack() throws Exception {
        AppData appData = AppSteps.loadAsSplash(appState);
        assertEquals("Opening Concert", appData.findEventById(101).getTitle());

        // The same AppData object is then checked without reloading. Both its texts and the
        // resources' locale must follow the new language.
        appState.setPreferredLanuage("fr");

        assertEquals(Arrays.asList("fr", "en"), Arrays.asList(appData.getLanguages()));
        assertEquals("fr", context.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Concert d'ouverture", appData.findEventById(101).getTitle());
        // Event 103 has no French title: the English one shows, while its French teaser is used.
        Event market = appData.findEventById(103);
        // The fallback works per field: the missing French title falls back to English, while the
        // teaser that does exist in French is used.
        assertEquals("Craft Market", market.getTitle());
        assertEquals("Artisans locaux toute la journée.", market.getTeaser());
        List<NewsItem> news = appData.getNewsItems();
        // With French preferred, only news item 602 is handed out.
        assertEquals(1, news.size());
        assertEquals(602, news.get(0).getId());
    }

    @Test
    public void aLanguageChosenBeforeTheDataHasLoadedIsUsedOnceItHas() throws Exception {
        // The language is set before any data exists, and the load must apply it.
        appState.setPreferredLanuage("fr");

        AppData appData = AppSteps.loadAsSplash(appState);
        assertEquals(Arrays.asList("fr", "en"), Arrays.asList(appData.getLanguages()));
        assertEquals("Concert d'ouverture", appData.findEventById(101).getTitle());
    }

    @Test
    public void anotherFestivalDropsTheUserDataOfTheLastOne() throws Exception {
        AppSteps.loadAsSplash(appState);
        assertNotNull(appState.getUser());

        // Switching the app id to 596 clears the user data of festival 595.
        appState.setAppId(596);

        // Festival 596 has not loaded yet, so it has no user data.
        assertNull(appState.getUser());
    }

    @Test
    public void wholeNumberCoordinatesAndTagsFoundByIdAreKept() throws Exception {
        JSONObject store = FreshProcess.bundledStore(context);
        // Whole numbers are stored as JSON integers. The assertions expect them back as the
        // doubles 45.0 and -73.0, with zero tolerance.
        store.getJSONArray("places").getJSONObject(2).put("latitude", 45).put("longitude", -73);
        FreshProcess.installStore(context, store);

        AppData appData = AppSteps.loadAsSplash(appState);

        assertEquals(3, appData.getPlaces(true).size());
        assertEquals(45.0, appData.getPlace(303).getLatitude(), 0.0);
        assertEquals(-73.0, appData.getPlace(303).getLongitude(), 0.0);
        // Tags read twice are equal, and a hash set finds one by the other.
        assertTrue(new HashSet<MediaTag>(appData.getMediaTags()).contains(appData.getMediaTag("slideshow")));
    }

    @Test
    public void favouritesAreKeptInTheUserFile() throws Exception {
        AppData appData = AppSteps.loadAsSplash(appState);
        UserData user = appState.getUser();
        // A favourite event, a favourite page and a page value are set, then resetData runs before
        // the file is reread.
        user.addFavouriteEvent(appData.findEventById(102), appState.getStats());
        assertTrue(user.toggleFavouritePage(appData.findPageById(202)));
        user.setPageValue(201, "favourite_song", "Harbour Waltz");
        user.resetData();

        assertTrue(new File(context.getFilesDir(), "user595.json").exists());
        // A new UserData reads user595.json, so the assertions check what was written to disk, not
        // what is held in memory.
        UserData reread = new UserData(context, appData.getFestival());
        assertTrue(reread.isFavouriteEvent(appData.findEventById(102)));
        assertFalse(reread.isFavouriteEvent(appData.findEventById(101)));
        assertTrue(reread.isFavouritePage(appData.findPageById(202)));
        // After resetData, the page value reads back empty while both favourites remain.
        assertEquals("", reread.getPageValue(201, "favourite_song"));
    }

    @Test
    public void checkinIsOpenOnlyInsideOneOfItsTimeRanges() throws Exception {
        JSONObject store = FreshProcess.bundledStore(context);
        // Two ranges are stored, each with start and end as offset timestamps.
        store.getJSONObject("festival").put("checkinTimeRanges", new JSONArray()
                .put(new JSONObject().put("start", "2015-07-01T00:00:00-0400").put("end", "2015-07-05T00:00:00-0400"))
                .put(new JSONObject().put("start", "2044-07-01T00:00:00-0400").put("end", "2044-07-05T00:00:00-0400")));
        FreshProcess.installStore(context, store);

        AppData appData = AppSteps.loadAsSplash(appState);

        assertEquals(2, appData.getFestival().getCheckinTimeRanges().size());
        // Neither range contains the test's current time, so check-in is off, although the
        // unedited store has it on.
        assertFalse(appData.getFestival().isCheckinEnabled());
    }

    @Test
    public void onlyWholePicturesAreCached() throws Exception {
        ImageLoader loader = new ImageLoader(context, false);
        // The connection drops after part of the announced body.
        final ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Serves exactly one connection. It reads the request, sends headers announcing 5000 bytes
        // with only a few body bytes, then the try block closes the socket and cuts the body
        // short. Port 0 lets the system pick a free port.
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = dropping.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n\u0089PNG".getBytes("ISO-8859-1"));
                } catch (IOException e) {
                }
            }
        }).start();
        URL cut = new URL("http://127.0.0.1:" + dropping.getLocalPort() + "/cut.png");
        loader.load(cut, new ImageLoader.LoadListener());
        // The listening socket is closed once its single connection has been used.
        dropping.close();
        // A body cut short must leave no cache entry.
        assertFalse(new ImageCache(context).contains(cut));

        // A file the local server does not have.
        URL missing = new URL(LocalServer.ensureStarted().getAddress() + "files/missing.png");
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: text decodes to null
        loader.load(missing, new ImageLoader.LoadListener());
        // A response that does not decode as an image must not be cached either.
        assertFalse(new ImageCache(context).contains(missing));
    }
}
