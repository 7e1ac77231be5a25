/*
 * Robolectric tests that walk the app the way a user does. Each test starts from the launcher
 * intent, goes through the splash and landing screens, and builds every later screen from the
 * intent its predecessor started. Robolectric only records started activities, so each hand-off is
 * made explicitly, either with getNextStartedActivity or with follow. setUp resets the process and
 * makes background loads run inline before each test. A test that changes the festival data
 * installs it with FreshProcess.installStore before launching, because the splash and landing read
 * it while they start. Time moves only when idle or wait drains or advances the main looper.
 */
package com.miretra.mea2.activities;

import static com.miretra.mea2.AppSteps.follow;
import static com.miretra.mea2.AppSteps.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppConfig;
import com.miretra.mea2.AppState;
import com.miretra.mea2.FreshProcess;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.JSONUtils;
import com.sellelor.lib.activity.WhamActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The splash and landing screens and the screens around them, reached as a user reaches them:
 * from the launcher, through the landing screen's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingJobsTest {

    /**
     * The Robolectric application, set in setUp. It supplies the package manager, the files
     * directory and the AppState instances that the tests read back.
     */
    private Context context;

    /**
     * Runs before every test. The inline executor stays in force for the whole test unless a test
     * swaps it, as the closed-slideshow test does to hold image loads back.
     */
    @Before
    public void setUp() {
        FreshProcess.reset();
        // Background loads run at once; their results still reach the UI thread through its queue.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Both features are switched on here so the default grid shows all 13 buttons;
        // theGridLeavesOut test switches them off again to see two buttons dropped.
        context = RuntimeEnvironment.getApplication();
        // A phone with a camera and a location service, as the souvenir and check-in buttons need.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
    }

    /**
     * Runs everything already due on the main looper without moving its clock, so delayed work
     * such as the splash's hand-off stays pending.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Moves the main looper's clock forward by the given seconds and runs each task whose delay
     * falls inside that span. Passing an int makes the call resolve to this method rather than to
     * Object.wait(long).
     */
    private static void wait(int seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The launcher starts the splash screen; it moves on after its delay. */
    private ActivityController<MyEventAppActivity> launch() {
        // The package manager's launch intent is used so the test goes through the manifest's
        // launcher entry instead of naming the splash class.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the splash from create through resume.
        ActivityController<MyEventAppActivity> splash = Robolectric.buildActivity(MyEventAppActivity.class, launcher).setup();
        // Runs the work the splash posts on resume; its timed move to the next screen is left
        // pending.
        idle();
        return splash;
    }

    /**
     * Advances three seconds so the splash's delayed start fires, then builds the landing screen
     * from that exact intent. The class assertion fails at once if the splash routes somewhere
     * else, for instance to child selection when child festivals are installed.
     */
    private ActivityController<LandingActivity> landingController() {
        MyEventAppActivity splash = launch().get();
        // Three seconds is enough for the splash delay; without it getNextStartedActivity returns
        // null.
        wait(3);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class, next).setup();
        idle();
        return landing;
    }

    /**
     * For tests that need no lifecycle control over the landing screen.
     */
    private LandingActivity startToLanding() {
        return landingController().get();
    }

    /**
     * Collects the grid in row-major order, so index 0 is the first button. Each table cell is a
     * ViewGroup whose first child is the icon carrying the Button model as its tag. If the
     * password gate is showing, landing_buttons is absent and the lookup below fails.
     */
    private static List<View> landingButtons(Activity landing) {
        List<View> icons = new ArrayList<View>();
        TableLayout table = (TableLayout) landing.findViewById(R.id.landing_buttons);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                icons.add(((ViewGroup) row.getChildAt(c)).getChildAt(0));
            }
        }
        return icons;
    }

    /**
     * Returns the first icon in grid order whose function matches. A function that was left out of
     * the grid, for example because the phone lacks a feature, raises an AssertionError naming
     * that function.
     */
    private static View landingButton(Activity landing, String function) {
        for (View icon : landingButtons(landing)) {
            // The comparison is called on the given name, so a tag whose function is null simply
            // does not match.
            if (function.equals(((Button) icon.getTag()).getFunction())) {
                return icon;
            }
        }
        throw new AssertionError("no " + function + " button");
    }

    /**
     * findViewById returns the first match. For an id repeated in every grid cell, such as
     * landing_button_label, this reads the first button's text.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void j1_launcherShowsTheSplashThenTheLandingAndTheFirstRunLoadsTheData() throws Exception {
        ActivityController<MyEventAppActivity> controller = launch();
        MyEventAppActivity splash = controller.get();

        // The bundled festival's splash image is shown until the delay is over.
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_img)).getDrawable());
        assertFalse(splash.isFinishing());
        // On first run the data file for festival 595 is already written before the delay ends.
        assertTrue(new File(context.getFilesDir(), "app595.json").exists());

        // After three seconds the splash finishes, the stored app id is the configured one and the
        // launch counter reads 1.
        wait(3);
        assertTrue(splash.isFinishing());
        AppState appState = new AppState(context);
        assertEquals(AppConfig.APP_ID, appState.getAppId());
        assertEquals(1, launches());

        LandingActivity landing = follow(splash, LandingActivity.class);
        // The bundled store gives 13 buttons when the camera and location features are on, and the
        // first one is labelled Schedule.
        assertEquals(13, landingButtons(landing).size());
        assertEquals("Schedule", text(landing, R.id.landing_button_label));

        // Back before the delay leaves the app: nothing opens afterwards.
        FreshProcess.reset();
        ActivityController<MyEventAppActivity> left = launch();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        wait(3);
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        // The next start keeps the id, leaves at a tap and counts the launch again.
        FreshProcess.reset();
        MyEventAppActivity again = launch().get();
        again.findViewById(R.id.splash_img).performClick();
        assertTrue(again.isFinishing());
        assertEquals(2, launches());
    }

    /**
     * Reads the English mobile launch counter. getInt throws if the key is missing, so an
     * uncounted launch fails the test instead of reading as 0.
     */
    private int launches() throws Exception {
        return JSONUtils.loadJSONObjectFromFile(context, "stats_595.json").getInt("launch:mobile:en");
    }

    @Test
    public void j2_passwordGateThenTheGridWhoseButtonsOpenTheirScreens() throws Exception {
        // The password is set in the store before the landing starts, because the landing checks
        // it during setup.
        JSONObject store = FreshProcess.bundledStore(context);
        store.getJSONObject("festival").put("password", "lantern");
        FreshProcess.installStore(context, store);

        LandingActivity landing = startToLanding();
        // While the gate is up, the grid is not in the layout at all.
        assertNull(landing.findViewById(R.id.landing_buttons));
        EditText password = (EditText) landing.findViewById(R.id.password_text);
        // A wrong password keeps the gate and rewrites the prompt with the incorrect-password
        // message.
        password.setText("lamp");
        landing.findViewById(R.id.password_submit).performClick();
        assertEquals(landing.getString(R.string.password_incorrect), text(landing, R.id.password_prompt));

        // The right password is sent with the keyboard's Done action rather than the submit
        // button, so both paths must accept it. The accepted password is then stored for festival
        // 595.
        password.setText("lantern");
        password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("lantern", new AppState(context).getPassword(595));

        // 13 buttons make four columns; the black theme colours the labels as the festival says.
        TableLayout table = (TableLayout) landing.findViewById(R.id.landing_buttons);
        // The rows go 4, 4, 4, 1 for 13 buttons. Opaque white labels come from the black theme,
        // and an unspecified orientation leaves rotation free for the slideshow tests.
        assertEquals(4, table.getChildCount());
        assertEquals(4, ((TableRow) table.getChildAt(0)).getChildCount());
        assertEquals(0xFFFFFFFF, ((TextView) landing.findViewById(R.id.landing_button_label)).getCurrentTextColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, landing.getRequestedOrientation());

        // Each function is paired with the screen its button must open; link, admission and info
        // all open the web browser screen.
        String[][] screens = {
            {"calendar", CalendarActivity.class.getName()},
            {"page", PageDetailsActivity.class.getName()},
            {"page-list", PageListActivity.class.getName()},
            {"news", NewsItemListActivity.class.getName()},
            {"souvenir-cam", SouvenirCamActivity.class.getName()},
            {"map", MapLandingActivity.class.getName()},
            {"link", WebBrowserActivity.class.getName()},
            {"admission", WebBrowserActivity.class.getName()},
            {"sponsors", SponsorListActivity.class.getName()},
            {"info", WebBrowserActivity.class.getName()},
            {"checkin", CheckinActivity.class.getName()},
            {"wham-city-lights", WhamActivity.class.getName()},
            {"artez", ArtezActivity.class.getName()},
        };
        // getNextStartedActivity takes the intent off the queue, so each pass sees only its own
        // button's start. Every screen opened from the landing must carry the has-slideshow extra
        // set to true.
        for (String[] screen : screens) {
            landingButton(landing, screen[0]).performClick();
            Intent intent = shadowOf(landing).getNextStartedActivity();
            assertNotNull(screen[0], intent);
            assertEquals(screen[0], screen[1], intent.getComponent().getClassName());
            assertTrue(screen[0], intent.getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false));
        }

        // Settings is a plain start, while More is started for a result with REQUEST_MORE_INFO.
        // The children button stays gone because the bundled festival has no children.
        landing.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        landing.findViewById(R.id.moreButton).performClick();
        assertEquals(LandingActivity.REQUEST_MORE_INFO, shadowOf(landing).getNextStartedActivityForResult().requestCode);
        assertEquals(View.GONE, landing.findViewById(R.id.childrenButton).getVisibility());
    }

    @Test
    public void fourteenButtonsMakeFourColumns() throws Exception {
        JSONObject store = FreshProcess.bundledStore(context);
        // The second button is copied through its JSON text so that changing the id to 914 leaves
        // the original alone. The copy is appended to the buttons array, giving 14 buttons.
        JSONObject extra = new JSONObject(store.getJSONArray("buttons").getJSONObject(1).toString()).put("id", 914);
        FreshProcess.installStore(context, store.put("buttons", store.getJSONArray("buttons").put(extra)));

        LandingActivity landing = startToLanding();

        // Fourteen buttons make rows of 4, 4, 4, 2.
        assertEquals(14, landingButtons(landing).size());
        TableLayout table = (TableLayout) landing.findViewById(R.id.landing_buttons);
        assertEquals(4, table.getChildCount());
        assertEquals(4, ((TableRow) table.getChildAt(0)).getChildCount());
        assertEquals(2, ((TableRow) table.getChildAt(3)).getChildCount());
    }

    @Test
    public void theGridLeavesOutButtonsThePhoneCannotServeAndAPasswordIsAskedOnce() throws Exception {
        JSONObject store = FreshProcess.bundledStore(context);
        store.getJSONObject("festival").put("password", "lantern");
        FreshProcess.installStore(context, store);
        // The password is already stored for 595, so the landing shows the grid at once;
        // landingButtons would fail if the gate were shown.
        new AppState(context).setPassword(595, "lantern");
        // With no camera and no location service, the souvenir-cam and checkin buttons must be
        // left out.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, false);

        LandingActivity landing = startToLanding();

        List<View> buttons = landingButtons(landing);
        // The 13 bundled buttons minus those two leave 11.
        assertEquals(11, buttons.size());
        for (View button : buttons) {
            String function = ((Button) button.getTag()).getFunction();
            assertFalse(function.equals("souvenir-cam") || function.equals("checkin"));
        }
        // 11 buttons: four columns, the last row holding three.
        TableLayout table = (TableLayout) landing.findViewById(R.id.landing_buttons);
        // Eleven buttons make rows of 4, 4, 3, so there are three rows with three in the last.
        assertEquals(3, table.getChildCount());
        assertEquals(3, ((TableRow) table.getChildAt(2)).getChildCount());
    }

    @Test
    public void j11_moreInfoShowsAlertsToViewOrDismissAndInformationItems() throws Exception {
        LandingActivity landing = startToLanding();
        landing.findViewById(R.id.moreButton).performClick();
        MoreInfoActivity more = follow(landing, MoreInfoActivity.class);

        // Two pages, alerts first.
        ViewPager pager = (ViewPager) more.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Alerts", pager.getAdapter().getPageTitle(0));
        ListView alerts = (ListView) pager.getChildAt(0).findViewById(R.id.listView1);
        // The adapter builds a fresh row view, and clicking it is expected to open a dialog for
        // that alert.
        alerts.getAdapter().getView(0, null, alerts).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Weather update", shadowOf(dialog).getTitle());
        // The positive button opens the alert's page in the web browser screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(more).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("https://events.example/festival/595/alerts/701", view.getStringExtra(WebBrowserActivity.URL_KEY));

        // The negative button dismisses the alert. A count of 0 afterwards means the bundled store
        // holds exactly one alert, and the empty message then shows.
        alerts.getAdapter().getView(0, null, alerts).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, alerts.getAdapter().getCount());
        assertEquals(View.VISIBLE, pager.getChildAt(0).findViewById(R.id.empty_message).getVisibility());

        // Information items, lightest first: a link and a page.
        pager.setCurrentItem(1);
        idle();
        ListView items = (ListView) pager.getChildAt(1).findViewById(R.id.listView1);
        // A link item opens InfoItemActivity, whose WebView loads the link's URL.
        View link = items.getAdapter().getView(0, null, items);
        assertEquals("Questions and answers", ((TextView) link.findViewById(R.id.text1)).getText().toString());
        link.performClick();
        InfoItemActivity linkScreen = follow(more, InfoItemActivity.class);
        assertEquals("https://events.example/festival/595/faq/",
                shadowOf((WebView) linkScreen.findViewById(R.id.infoWebView)).getLastLoadedUrl());
        // A page item is loaded into the WebView as data with a base URL, so the check looks in
        // the loaded data rather than at a URL.
        items.getAdapter().getView(1, null, items).performClick();
        InfoItemActivity pageScreen = follow(more, InfoItemActivity.class);
        assertTrue(shadowOf((WebView) pageScreen.findViewById(R.id.infoWebView)).getLastLoadDataWithBaseURL()
                .data.contains("info tent"));
    }

    @Test
    public void j21_notesAreKeptPerItemAndEmailed() throws Exception {
        LandingActivity landing = startToLanding();
        landingButton(landing, "page").performClick();
        PageDetailsActivity page = follow(landing, PageDetailsActivity.class);
        // Notes are built with a controller so the test can close the screen itself.
        page.findViewById(R.id.page_notes).performClick();
        ActivityController<NotesActivity> controller = Robolectric.buildActivity(NotesActivity.class,
                shadowOf(page).getNextStartedActivity()).setup();
        NotesActivity notes = controller.get();
        // The notes title is the page's title followed by the notes suffix.
        assertTrue(notes.getTitle().toString().endsWith(notes.getString(R.string.notes_title_suffix)));
        ((EditText) notes.findViewById(R.id.notes_text)).setText("Meet Ana at the stage");
        // No save button is pressed: closing the screen must be enough to keep the typed text.
        controller.pause().stop().destroy();

        // The same page's notes come back; the e-mail carries them and the page's details.
        page.findViewById(R.id.page_notes).performClick();
        NotesActivity again = follow(page, NotesActivity.class);
        assertEquals("Meet Ana at the stage", text(again, R.id.notes_text));
        // The e-mail's subject is the notes title. Its body is the notes, a blank line, then the
        // page's details, which include the title without the suffix.
        shadowOf(again).clickMenuItem(R.id.menu_email);
        Intent email = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(notes.getTitle().toString(), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Meet Ana at the stage\n\n"));
        assertTrue(body, body.contains(notes.getTitle().toString().replace(notes.getString(R.string.notes_title_suffix), "")));
        // The notes go as typed: brackets, ampersands and line breaks stay.
        ((EditText) again.findViewById(R.id.notes_text)).setText("Bring <2> chairs & a rug\nGate B");
        // The body must start with the raw text, with no escaping of brackets or ampersands.
        shadowOf(again).clickMenuItem(R.id.menu_email);
        body = shadowOf(again).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Bring <2> chairs & a rug\nGate B\n\n"));
    }

    @Test
    public void j22_settingsSwitchLanguageResetWithConfirmationAndShowTheVersion() throws Exception {
        // The landing is paused and stopped as it would be under Settings, then restarted at the
        // end to see the language change.
        ActivityController<LandingActivity> controller = landingController();
        LandingActivity landing = controller.get();
        landing.findViewById(R.id.settingsButton).performClick();
        controller.pause().stop();
        SettingsActivity settings = follow(landing, SettingsActivity.class);

        // Two languages, and the first is checked at start.
        assertEquals("1.0-1", text(settings, R.id.setting_version_value));
        RadioGroup languages = (RadioGroup) settings.findViewById(R.id.settings_languages_radiogroup);
        assertEquals(2, languages.getChildCount());
        assertTrue(((RadioButton) languages.getChildAt(0)).isChecked());
        ((RadioButton) languages.getChildAt(1)).performClick();
        assertEquals("Langue", text(settings, R.id.settings_languages_radiogroup_title));
        assertEquals("Paramètres", settings.getTitle().toString());
        // The switch selects French once, and English not at all.
        JSONObject stats = JSONUtils.loadJSONObjectFromFile(context, "stats_595.json");
        // Only the French selection is counted; the initial English selection is not.
        assertEquals(1, stats.getInt("view:mobile:language:fr"));
        assertFalse(stats.has("view:mobile:language:en"));

        AppState appState = new AppState(context);
        appState.getUser().setPageValue(201, "favourite_song", "Harbour Waltz");
        settings.findViewById(R.id.setting_reset_data_button).performClick();
        // The negative button on the confirmation dialog keeps the user's answers.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Harbour Waltz", appState.getUser().getPageValue(201, "favourite_song"));
        settings.findViewById(R.id.setting_reset_data_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", appState.getUser().getPageValue(201, "favourite_song"));
        assertEquals("Vos données ont été effacées.", ShadowToast.getTextOfLatestToast());

        // Back on the landing screen, texts and the festival's data come in French.
        controller.restart().resume();
        idle();
        assertEquals("Horaire", text(landing, R.id.landing_button_label));
        assertEquals("Paramètres", text(landing, R.id.settingsButton));
    }

    /** Two child festivals of the bundled one, each with its own store: East Pier's on the local server. */
    private void installChildren() throws Exception {
        // The parent store lists West Pier (597) before East Pier (596) and gives the heading the
        // selection screen uses.
        JSONObject parent = FreshProcess.bundledStore(context);
        JSONObject festival = parent.getJSONObject("festival");
        festival.getJSONObject("en").put("childSelectionHeading", "Choose a site");
        JSONArray children = new JSONArray()
                .put(new JSONObject().put("id", 597).put("title", "West Pier"))
                .put(new JSONObject().put("id", 596).put("title", "East Pier"));
        festival.put("children", children);
        FreshProcess.installStore(context, parent);
        // Each child's store points back to the parent with the same children and heading.
        JSONObject parentRef = new JSONObject().put("id", 595).put("children", children)
                .put("en", new JSONObject().put("childSelectionHeading", "Choose a site"));
        // East Pier's store goes into the local server's data folder, relative to the working
        // directory, so choosing it needs the network. West Pier's goes straight into the app's
        // files directory.
        for (int id = 596; id <= 597; id++) {
            JSONObject child = FreshProcess.bundledStore(context);
            child.getJSONObject("festival").put("id", id).put("parent", parentRef)
                    .getJSONObject("en").put("title", id == 596 ? "East Pier" : "West Pier");
            File served = new File("stubs/server/data", "app" + id + ".json");
            served.deleteOnExit();
            OutputStream out = id == 596 ? new FileOutputStream(served)
                    : context.openFileOutput("app" + id + ".json", Context.MODE_PRIVATE);
            out.write(child.toString().getBytes("UTF-8"));
            out.close();
        }
    }

    @Test
    public void j23_severalChildrenAreChosenFromOnFirstRunAndFromTheChildrenButton() throws Exception {
        // The server must be running before the splash can fetch East Pier.
        LocalServer.ensureStarted();
        installChildren();
        // With children and no chosen festival, the splash opens child selection instead of the
        // landing.
        MyEventAppActivity splash = launch().get();
        wait(3);
        ChildSelectionActivity choice = follow(splash, ChildSelectionActivity.class);
        ListView list = (ListView) choice.findViewById(R.id.children_list);
        // East Pier comes first in the list although the store lists West Pier first. The screen
        // title is the heading.
        assertEquals("East Pier", list.getAdapter().getItem(0).toString());
        assertEquals("Choose a site", choice.getTitle().toString());
        // Offline, no festival can be chosen.
        wifi(context, false);
        shadowOf(list).performItemClick(0);
        assertEquals(choice.getString(R.string.message_no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(choice.isFinishing());
        assertEquals(AppState.APP_ID_NOT_FOUND, new AppState(context).getAppId());
        // Online, East Pier's store is fetched and 596 becomes the app id.
        wifi(context, true);
        shadowOf(list).performItemClick(0);
        assertEquals(596, new AppState(context).getAppId());

        LandingActivity landing = follow(choice, LandingActivity.class);
        assertEquals(596, new AppState(context).loadData().getFestival().getId());
        // Child festivals make the children button visible, and its label is the heading.
        TextView children = (TextView) landing.findViewById(R.id.childrenButton);
        assertEquals(View.VISIBLE, children.getVisibility());
        assertEquals("Choose a site", children.getText().toString());

        // The children button starts selection for a result, and the current child, East Pier at
        // position 0, is shown checked.
        children.performClick();
        Intent pick = shadowOf(landing).getNextStartedActivityForResult().intent;
        ChildSelectionActivity again = Robolectric.buildActivity(ChildSelectionActivity.class, pick).setup().get();
        idle();
        ListView list2 = (ListView) again.findViewById(R.id.children_list);
        assertEquals(0, list2.getCheckedItemPosition());
        // Picking West Pier sets RESULT_CHANGE. Robolectric does not deliver results, so the test
        // hands the result to the landing itself. The landing then switches to 597 and rebuilds
        // the grid.
        shadowOf(list2).performItemClick(1);
        assertEquals(ChildSelectionActivity.RESULT_CHANGE, shadowOf(again).getResultCode());
        shadowOf(landing).receiveResult(pick, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        idle();
        assertEquals(597, new AppState(context).getAppId());
        assertNotNull(landing.findViewById(R.id.landing_buttons));
    }

    @Test
    public void theChildListFollowsADataChange() throws Exception {
        installChildren();
        // Built with no intent, the screen lists the installed parent's two children.
        ChildSelectionActivity choice = Robolectric.buildActivity(ChildSelectionActivity.class).setup().get();
        idle();
        // A sync brings a third child.
        JSONObject store = FreshProcess.bundledStore(context);
        store.getJSONObject("festival").put("children", new JSONArray()
                .put(new JSONObject().put("id", 597).put("title", "West Pier"))
                .put(new JSONObject().put("id", 596).put("title", "East Pier"))
                .put(new JSONObject().put("id", 598).put("title", "North Pier")));
        FreshProcess.installStore(context, store);
        FreshProcess.reset();
        // Calls the data-change hook directly, with the store just installed, as a sync would.
        choice.onAppDataChanged(new AppState(context).loadData());

        ListView list = (ListView) choice.findViewById(R.id.children_list);
        // With three children, North Pier sits at position 1, between East and West. Tapping it
        // stores 598.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("North Pier", list.getAdapter().getItem(1).toString());
        wifi(context, true);
        shadowOf(list).performItemClick(1);
        assertEquals(598, new AppState(context).getAppId());
    }

    @Test
    public void j24_bannersRotateByTheirDurationAndATapOpensTheBannerPage() throws Exception {
        // a banner without a target is shown as one for all
        JSONObject store = FreshProcess.bundledStore(context);
        // Taking the target off the second banner is expected to make it show for everyone.
        store.getJSONArray("banners").getJSONObject(1).remove("target");
        FreshProcess.installStore(context, store);
        LandingActivity landing = startToLanding();
        BannerView banner = (BannerView) landing.findViewById(R.id.banners);
        Drawable first = banner.getDrawable();
        assertNotNull(first);

        // The first banner opens BannerDetailsActivity with its sponsor URL. That screen takes the
        // sponsor's name as its title and loads the URL.
        banner.performClick();
        Intent opened = shadowOf(landing).getNextStartedActivity();
        assertEquals(BannerDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://events.example/festival/595/sponsors/401", opened.getStringExtra(BannerDetailsActivity.URL_KEY));
        BannerDetailsActivity details = Robolectric.buildActivity(BannerDetailsActivity.class, opened).setup().get();
        assertEquals("Northwind Energy", details.getTitle().toString());
        assertEquals("https://events.example/festival/595/sponsors/401",
                shadowOf((WebView) details.findViewById(R.id.banner_web_view)).getLastLoadedUrl());

        // After 5 seconds the second banner (402) is showing. After 4 more the rotation is back on
        // the first (401), so only these two banners cycle.
        wait(5);
        Drawable second = banner.getDrawable();
        assertNotSame(first, second);
        banner.performClick();
        assertEquals("https://events.example/festival/595/sponsors/402",
                shadowOf(landing).getNextStartedActivity().getStringExtra(BannerDetailsActivity.URL_KEY));
        wait(4);
        assertNotSame(second, banner.getDrawable());
        banner.performClick();
        assertEquals("https://events.example/festival/595/sponsors/401",
                shadowOf(landing).getNextStartedActivity().getStringExtra(BannerDetailsActivity.URL_KEY));
    }

    @Test
    public void j24_bannersTakeATapAndAStopBeforeAnyBannerIsShown() throws Exception {
        // Before the app data has loaded: the landing screen's start and stop.
        BannerView loading = new BannerView(context);
        loading.stop();
        loading.reload();
        idle();
        loading.start();
        idle();
        assertNotNull(loading.getDrawable());

        // A festival with no banners: a tap on the empty banner opens nothing.
        FreshProcess.reset();
        // The festival has no banners, so tapping the empty banner starts nothing.
        FreshProcess.installStore(context, FreshProcess.bundledStore(context).put("banners", new JSONArray()));
        LandingActivity landing = startToLanding();
        landing.findViewById(R.id.banners).performClick();
        assertNull(shadowOf(landing).getNextStartedActivity());
    }

    @Test
    public void j25_turnedSidewaysTheLandingAndTheListScreensShowTheSlideshow() throws Exception {
        ActivityController<LandingActivity> controller = landingController();
        LandingActivity landing = controller.get();
        landingButton(landing, "news").performClick();
        // The news intent is kept so the list screen can be built from it after the rotation.
        Intent news = shadowOf(landing).getNextStartedActivity();

        // The qualifiers change first, so the configuration passed in is the landscape one.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(context.getResources().getConfiguration()));
        idle();
        // Sideways, the landing shows a slideshow that changes image after 5 seconds.
        ImageView slide = (ImageView) landing.findViewById(R.id.slideshow_image);
        Drawable first = slide.getDrawable();
        assertNotNull(first);
        wait(5);
        assertNotSame(first, slide.getDrawable());

        // A list screen opened from the landing hands over to the slideshow screen.
        ActivityController<NewsItemListActivity> list = Robolectric.buildActivity(NewsItemListActivity.class, news).setup();
        list.configurationChange(new Configuration(context.getResources().getConfiguration()));
        ActivityController<SlideshowActivity> show = Robolectric.buildActivity(SlideshowActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        idle();
        assertNotNull(((ImageView) show.get().findViewById(R.id.slideshow_image)).getDrawable());

        // Turned back upright, the slideshow screen finishes.
        RuntimeEnvironment.setQualifiers("+port");
        show.configurationChange(new Configuration(context.getResources().getConfiguration()));
        assertTrue(show.get().isFinishing());
    }

    @Test
    public void j25_aSlideshowImageThatFailsToLoadIsPassedOver() throws Exception {
        // The second image's server is down.
        JSONObject store = FreshProcess.bundledStore(context);
        // The second media item's first image points at port 1 on the loopback address, so its
        // load fails.
        store.getJSONArray("media").getJSONObject(1).getJSONObject("en").getJSONArray("images").getJSONObject(0)
                .put("url", "http://127.0.0.1:1/media-1002.png");
        FreshProcess.installStore(context, store);
        // Run only so the splash's first run sets up the data; the controller is discarded.
        landingController();
        RuntimeEnvironment.setQualifiers("+land");
        SlideshowActivity show = Robolectric.buildActivity(SlideshowActivity.class).setup().get();
        idle();
        ImageView slide = (ImageView) show.findViewById(R.id.slideshow_image);
        Drawable first = slide.getDrawable();
        assertNotNull(first);
        // At the 5-second change the failed image is not swapped in, and the loading indicator is
        // hidden. Five seconds later the slideshow has moved past it.
        wait(5);
        assertSame(first, slide.getDrawable());
        assertEquals(View.INVISIBLE, show.findViewById(R.id.loading_indicator).getVisibility());
        wait(5);
        assertNotSame(first, slide.getDrawable());
    }

    @Test
    public void j25_aSlideshowClosedWhileItsImageLoadsLoadsNoMore() throws Exception {
        // The landing is paused and stopped, as it would be under the slideshow.
        landingController().pause().stop();
        RuntimeEnvironment.setQualifiers("+land");
        // Image loads wait until the test runs them.
        final List<Runnable> loads = new ArrayList<Runnable>();
        // Loads are queued instead of run, so the test decides when an image arrives.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable load) {
                loads.add(load);
            }
        });
        ActivityController<SlideshowActivity> show = Robolectric.buildActivity(SlideshowActivity.class).setup();
        // Setup asks for exactly one image.
        assertEquals(1, loads.size());
        // Closed before its first image arrives: the image comes, and no other is asked for.
        show.pause().stop().destroy();
        loads.remove(0).run();
        idle();
        wait(5);
        assertTrue(loads.isEmpty());
    }

    @Test
    public void resetDataButtonOnTheLandingClearsTheUsersAnswers() throws Exception {
        LandingActivity landing = startToLanding();
        AppState appState = new AppState(context);
        appState.getUser().setPageValue(201, "favourite_song", "Harbour Waltz");

        // Unlike the settings reset, the landing's button clears at once, with no confirmation
        // dialog.
        landing.findViewById(R.id.resetDataButton).performClick();

        assertEquals("", appState.getUser().getPageValue(201, "favourite_song"));
        assertEquals(landing.getString(R.string.message_data_reset_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMoreButtonIsHiddenWithNothingToShow() throws Exception {
        JSONObject store = FreshProcess.bundledStore(context);
        // With no alerts and no information items, the More button is gone.
        store.put("alerts", new JSONArray()).put("informationItems", new JSONArray());
        FreshProcess.installStore(context, store);

        LandingActivity landing = startToLanding();

        assertEquals(View.GONE, landing.findViewById(R.id.moreButton).getVisibility());
    }
}
