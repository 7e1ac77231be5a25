/*
 * Drives the calendar screens end to end under Robolectric. setUp pins the default time zone,
 * resets process state, and waits for the app data to load through AppState's callback. It also
 * registers an in-memory calendar content provider holding one visible calendar. Each test then
 * builds CalendarActivity with the extras the landing screen passes, or CalendarDetailsActivity
 * with an event id, and pumps the main looper with settle so fragments and background loads
 * finish. It then checks tabs, list rows, started intents and rows in the provider's reminders
 * table. The shared calendar controller lets a test stop and restart the calendar around a details
 * screen, and tearDown closes the provider and restores the host zone.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.FreshProcess;
import com.miretra.mea2.activities.fragments.EventsFragment;
import com.miretra.mea2.activities.fragments.FeaturedEventsGalleryDialog;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.date.DateFormatter;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Calendar (J3), event details (J4) and favourites with their calendar reminder (J5), from the
 * screen the landing's calendar button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    private Application app;
    private AppData appData;
    /**
     * Saved so tearDown can restore the JVM-wide default zone; the change made in setUp would
     * otherwise carry over into later tests run in the same process.
     */
    private TimeZone hostTimeZone;
    /**
     * Kept so tearDown can close its database after each test.
     */
    private CalendarProvider provider;

    @Before
    public void setUp() throws Exception {
        // The device is in the festival's city.
        hostTimeZone = TimeZone.getDefault();
        // Pinning the zone keeps day boundaries, and so the date section headers and their count,
        // the same on every host that runs the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        // Runs before AppState is created, so the load below starts from the reset state.
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        // One-element array because the anonymous listener may only write through an effectively
        // final local; waitFor polls slot 0 until the callback fills it.
        final AppData[] loaded = new AppData[1];
        new AppState(app).loadData(new AppState.OnAppDataLoadedListener() {
            @Override
            public void onAppDataLoad(AppData data) {
                loaded[0] = data;
            }
        });
        appData = waitFor(loaded);
        // The device's calendar: one calendar, which the reminder then goes to without asking.
        provider = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Personal");
        calendar.put("visible", 1);
        // The insert goes straight to the provider: the path segment "calendars" picks the table,
        // and this first row gets _id 1.
        provider.insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
    }

    @After
    public void tearDown() {
        provider.shutdown();
        TimeZone.setDefault(hostTimeZone);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so
     * callbacks posted there can run; the assertion fails the test if the slot is still null, so
     * callers never get null back.
     */
    private static <T> T waitFor(T[] result) throws InterruptedException {
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(result[0]);
        return result[0];
    }

    /** Lets the background data load and the fragments it starts finish. */
    private static void settle() throws InterruptedException {
        // A fixed 20 rounds of sleep-then-idle, about 200 ms, rather than waiting on a condition;
        // work still running after that is not seen by the assertions that follow.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns the first button whose function matches exactly; when none does, an AssertionError
     * carrying the function name fails the test.
     */
    private Button button(String function) {
        for (Button button : appData.getButtons()) {
            if (function.equals(button.getFunction())) {
                return button;
            }
        }
        throw new AssertionError(function);
    }

    /** The intent LandingActivity builds for a calendar button. */
    private Intent calendarIntent(Button button, CalendarButtonConfig.Ordering ordering) {
        Intent intent = new Intent(app, CalendarActivity.class);
        intent.putExtra("ordering", ordering);
        // The filter tags and featured tag come from the button's calendar config, so the tab set
        // and the gallery follow the bundled data.
        intent.putExtra("filterTagIds", button.getCalendarConfig().getFilterTagIds());
        intent.putExtra("buttonId", button.getId());
        intent.putExtra("featuredTagId", button.getCalendarConfig().getFeaturedTagId());
        intent.putExtra("title", button.getTitle());
        intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
        return intent;
    }

    /**
     * Set by the tests that start a calendar; the favourites test drives its lifecycle (pause,
     * stop, restart, resume) through it.
     */
    private ActivityController<CalendarActivity> calendar;

    private CalendarActivity startCalendar(CalendarButtonConfig.Ordering ordering) throws InterruptedException {
        Button button = button("calendar");
        // setup() runs create, start, postCreate, resume and visible in turn, so the activity is
        // on screen before settle lets its background work finish.
        calendar = Robolectric.buildActivity(CalendarActivity.class, calendarIntent(button, ordering)).setup();
        settle();
        return calendar.get();
    }

    private static EventsFragment tab(CalendarActivity activity, int position) throws InterruptedException {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        settle();
        // The cast relies on the pager's adapter being a FragmentPagerAdapter whose items are
        // EventsFragments.
        return (EventsFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /**
     * Linear scan: header rows are not Events, so the instanceof check skips them; -1 means no row
     * has that id.
     */
    private static int positionOf(ListAdapter adapter, long eventId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Event && ((Event) item).getId() == eventId) {
                return i;
            }
        }
        return -1;
    }

    private static void clickRow(ListView list, int position) {
        // Builds a fresh row view for the position and passes the position as the id too, which is
        // what the list's item click listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void calendarListsTabsDateSectionsSearchAndFeaturedGalleryAndARowOpensTheEvent() throws Exception {
        // Uses the ordering the bundled button is configured with, where the other tests force
        // one.
        CalendarActivity activity = startCalendar(button("calendar").getCalendarConfig().getOrdering());

        assertEquals("Schedule", activity.getTitle().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Three tabs here: the two fixed ones plus the Concerts filter tab, against two when the
        // button id is unknown.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("All", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Favourites", pager.getAdapter().getPageTitle(1).toString());
        assertEquals("Concerts", pager.getAdapter().getPageTitle(2).toString());

        // The featured events (tag 13) open in the gallery, one page each.
        FeaturedEventsGalleryDialog gallery = (FeaturedEventsGalleryDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("featured events gallery");
        assertNotNull(gallery);
        ViewPager galleryPager = (ViewPager) gallery.getView().findViewById(R.id.featured_events_gallery_pager);
        assertEquals(2, galleryPager.getAdapter().getCount());
        // Nothing was clicked to show the gallery, so starting the calendar opens it on its own;
        // it is dismissed so the list checks below run without it.
        gallery.dismiss();
        settle();

        // All published events, in date sections: a header before each day.
        ListView list = tab(activity, 0).getListView();
        ListAdapter rows = list.getAdapter();
        DateFormatter dates = new DateFormatter(activity.getResources());
        long[] ids = {101, 102, 103, 104};
        // Four events, each under its own header, so each falls on a different day. Rows alternate
        // header then event, so event i sits at 2i+1 and its header at 2i; for example, event 103
        // is row 5 under the header at row 4.
        assertEquals(ids.length * 2, rows.getCount());
        for (int i = 0; i < ids.length; i++) {
            Event event = (Event) rows.getItem(2 * i + 1);
            assertEquals(ids[i], event.getId());
            // A header row's item is the formatted start string itself, and the row is disabled so
            // it cannot be clicked.
            assertEquals(dates.format(event.getStart()), rows.getItem(2 * i));
            assertFalse(rows.isEnabled(2 * i));
        }
        // Row 3 holds the second event, 102, so its title view shows that event's title.
        assertEquals("Lantern Parade", ((TextView) rows.getView(3, null, list).findViewById(R.id.event_title)).getText().toString());

        // A filter tab shows its matching events only.
        ListAdapter concerts = tab(activity, 2).getListView().getAdapter();
        // Four rows whose last is event 104: two events, each under its own header.
        assertEquals(4, concerts.getCount());
        assertEquals(104L, ((Event) concerts.getItem(3)).getId());

        // Search narrows every tab to the matching titles.
        tab(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        EditText searchBar = (EditText) activity.findViewById(R.id.search_bar);
        assertEquals(View.VISIBLE, searchBar.getVisibility());
        searchBar.setText("parade");
        settle();
        rows = list.getAdapter();
        // One header plus event 102. The query is lower case and the title is capitalised, so the
        // match ignores case.
        assertEquals(2, rows.getCount());
        assertEquals(102L, ((Event) rows.getItem(1)).getId());

        // Row 1 is event 102; the started intent carries its id and title, the same extras
        // startDetails builds by hand.
        clickRow(list, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(102L, details.getLongExtra("id", -1));
        assertEquals("Lantern Parade", details.getStringExtra("title"));

        // Back leaves the search first, and the whole list comes back.
        activity.onBackPressed();
        assertEquals(View.GONE, searchBar.getVisibility());
        // Eight rows again: four events, each with its header, as before the search.
        assertEquals(8, list.getAdapter().getCount());
    }

    @Test
    public void aCalendarWhoseButtonIsNoLongerInTheDataOpensWithItsDefaultTabs() throws Exception {
        Intent intent = calendarIntent(button("calendar"), CalendarButtonConfig.Ordering.Chronological);
        // A real button's extras but an id no button has, so the configured filter tab is gone and
        // only two tabs remain, while the All tab still lists all eight rows.
        intent.putExtra("buttonId", 999L);
        calendar = Robolectric.buildActivity(CalendarActivity.class, intent).setup();
        settle();
        ViewPager pager = (ViewPager) calendar.get().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(8, tab(calendar.get(), 0).getListView().getAdapter().getCount());
    }

    @Test
    public void alphabeticCalendarHasLetterSections() throws Exception {
        CalendarActivity activity = startCalendar(CalendarButtonConfig.Ordering.Alphabetic);
        ListAdapter rows = tab(activity, 0).getListView().getAdapter();
        // Closing Fireworks, Craft Market | Lantern Parade | Opening Concert
        assertEquals(7, rows.getCount());
        assertEquals("C", rows.getItem(0));
        assertEquals(104L, ((Event) rows.getItem(1)).getId());
        assertEquals(103L, ((Event) rows.getItem(2)).getId());
        assertEquals("L", rows.getItem(3));
        assertEquals("O", rows.getItem(5));
    }

    @Test
    public void anEventWithAnEmptyTitleIsListedWithoutALetter() throws Exception {
        JSONObject store = FreshProcess.bundledStore(app);
        // The third event in the array is 103, which the assertions then expect at row 0; reset
        // follows installStore so the calendar started below loads the edited store.
        store.getJSONArray("events").getJSONObject(2).getJSONObject("en").put("title", "");
        FreshProcess.installStore(app, store);
        FreshProcess.reset();
        ListAdapter rows = tab(startCalendar(CalendarButtonConfig.Ordering.Alphabetic), 0).getListView().getAdapter();
        // Still seven rows: 103 comes first with no header, then C heading only 104, then L and O
        // with their events.
        assertEquals(7, rows.getCount());
        assertEquals(103L, ((Event) rows.getItem(0)).getId());
        assertEquals("C", rows.getItem(1));
    }

    @Test
    public void swipingUpAFeaturedEventClosesTheGalleryWithoutOpeningIt() throws Exception {
        CalendarActivity activity = startCalendar(CalendarButtonConfig.Ordering.Chronological);
        FeaturedEventsGalleryDialog gallery = (FeaturedEventsGalleryDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("featured events gallery");
        ViewPager galleryPager = (ViewPager) gallery.getView().findViewById(R.id.featured_events_gallery_pager);
        // Child 0 of the gallery pager is the first page; the touches go to its image view.
        View image = galleryPager.getChildAt(0).findViewById(R.id.featured_events_gallery_view_item_image);

        // An upward drag at fixed x, with y going 400, 300, 100 over 20 ms; the gallery takes it
        // as a dismiss swipe rather than a tap, so no details screen starts.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        settle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("featured events gallery"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A tap opens the featured event.
        shadowOf(activity).clickMenuItem(R.id.menu_featured_events);
        settle();
        gallery = (FeaturedEventsGalleryDialog) activity.getSupportFragmentManager().findFragmentByTag("featured events gallery");
        galleryPager = (ViewPager) gallery.getView().findViewById(R.id.featured_events_gallery_pager);
        galleryPager.getChildAt(0).findViewById(R.id.featured_events_gallery_view_item_image).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarDetailsActivity.class.getName(), details.getComponent().getClassName());
    }

    /**
     * Mirrors the extras a row click sends: the id, plus the title looked up in the loaded data
     * for that id.
     */
    private CalendarDetailsActivity startDetails(long id) throws InterruptedException {
        Intent intent = new Intent(app, CalendarDetailsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", appData.findEventById(id).getTitle());
        CalendarDetailsActivity activity = Robolectric.buildActivity(CalendarDetailsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void eventDetailsShowDatePlaceAndTabsAndTheirButtonsAct() throws Exception {
        // Declared before the activity starts, since the phone action below is expected to start a
        // dial intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        CalendarDetailsActivity activity = startDetails(101);
        Event event = appData.findEventById(101);

        assertEquals("Opening Concert", activity.getTitle().toString());
        assertTrue(((TextView) activity.findViewById(R.id.event_date_text)).getText().length() > 0);
        assertEquals("Main Stage", ((TextView) activity.findViewById(R.id.event_location_text)).getText().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Videos", pager.getAdapter().getPageTitle(1).toString());
        assertEquals("Photos", pager.getAdapter().getPageTitle(2).toString());

        activity.findViewById(R.id.event_map_place).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapDisplayActivity.class.getName(), map.getComponent().getClassName());
        // The event's place id travels to the map screen under the highlighted-place key.
        assertEquals(301L, map.getLongExtra(com.miretra.mea2.activities.fragments.GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, -1));

        activity.findViewById(R.id.event_notes).performClick();
        assertEquals(NotesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.share_event).performClick();
        // The share button starts a chooser; the send intent itself is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(event.getTweetMessage(), share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.event_phone_number).performClick();
        assertEquals("tel:+1 514 555 0101", shadowOf(activity).getNextStartedActivity().getData().toString());

        activity.findViewById(R.id.event_email).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals("concerts@events.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        activity.findViewById(R.id.event_tickets).performClick();
        assertEquals("https://events.example/festival/595/tickets/opening",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // A free event shows the free icon, which opens nothing.
        CalendarDetailsActivity free = startDetails(102);
        assertEquals(View.VISIBLE, free.findViewById(R.id.event_tickets).getVisibility());
        free.findViewById(R.id.event_tickets).performClick();
        assertNull(shadowOf(free).getNextStartedActivity());
    }

    @Test
    public void anEventNoLongerInTheDataClosesItsDetails() throws Exception {
        // Only an id, and one absent from the data: the activity finishes itself during setup.
        Intent intent = new Intent(app, CalendarDetailsActivity.class).putExtra("id", 999L);
        CalendarDetailsActivity activity = Robolectric.buildActivity(CalendarDetailsActivity.class, intent).setup().get();
        settle();
        assertTrue(activity.isFinishing());
    }

    private int reminders() {
        // query ignores everything in the URI past its first path segment, so this counts every
        // row of the provider's reminders table.
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"),
                null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void favouriteFromARowAddsItsReminderAndShowsInFavouritesAndDetailsRemovesIt() throws Exception {
        CalendarActivity activity = startCalendar(CalendarButtonConfig.Ordering.Chronological);
        ListView list = tab(activity, 0).getListView();
        // Found by id rather than a fixed row, so the test does not depend on where the date order
        // puts the event.
        int position = positionOf(list.getAdapter(), 104);
        View row = list.getAdapter().getView(position, null, list);

        // One tap does three things the assertions check: the user's favourite flag, a reminder
        // row in the device calendar and a success toast.
        row.findViewById(R.id.event_favourite_star).performClick();

        Event fireworks = appData.findEventById(104);
        assertTrue(new AppState(app).getUser().isFavouriteEvent(fireworks));
        assertEquals(1, reminders());
        assertEquals(app.getString(R.string.message_calendar_event_add_success), ShadowToast.getTextOfLatestToast());
        ListAdapter favourites = tab(activity, 1).getListView().getAdapter();
        // One header plus the event, so two rows with the event at 1.
        assertEquals(2, favourites.getCount());
        assertEquals(104L, ((Event) favourites.getItem(1)).getId());

        // The details screen shows it as a favourite; its star takes it off, reminder and all,
        // and back on the calendar the Favourites tab is empty.
        calendar.pause().stop();
        CalendarDetailsActivity details = startDetails(104);
        details.findViewById(R.id.favourite_event).performClick();
        assertFalse(new AppState(app).getUser().isFavouriteEvent(fireworks));
        // Zero rows whichever way the app removes it, since deleting an event row in
        // CalendarProvider also deletes the reminders pointing at it.
        assertEquals(0, reminders());
        calendar.restart().resume();
        settle();
        assertEquals(0, tab(activity, 1).getListView().getAdapter().getCount());
    }

    /** The device's calendar provider: calendars, events and reminders tables, by the URI's path. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * In-memory SQLite database; each provider instance, and so each test, starts with empty
         * tables.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, which is gone once shutdown closes it.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT, visible INTEGER)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                    + " dtend INTEGER, allDay TEXT, eventLocation TEXT, eventTimezone TEXT, eventStatus TEXT, hasAlarm TEXT)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
            return true;
        }

        @Override
        public void shutdown() {
            db.close();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The table is the URI's first path segment, so ".../reminders" reads the reminders
            // table; projection, selection and order go straight to SQLite, with no grouping.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the URI with the new row id appended, e.g. ".../calendars/1" for the first
            // calendar.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String table = uri.getPathSegments().get(0);
            // Deletes by the id at the end of the URI and ignores the selection arguments; for
            // example, ".../events/5" removes event 5.
            int deleted = db.delete(table, "_id=?", new String[] {uri.getLastPathSegment()});
            if ("events".equals(table)) {
                // Removes that event's reminders as well, so a reminder count drops to zero when
                // its event is deleted.
                db.delete("reminders", "event_id=?", new String[] {uri.getLastPathSegment()});
            }
            return deleted;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
