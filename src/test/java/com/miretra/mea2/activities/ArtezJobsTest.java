/*
 * Drives the fundraising screens under Robolectric against the local server, starting each time
 * from the intent that the landing screen's artez button sends. ArtezActivity decides from the
 * credentials saved in its preferences whether to open ArtezLoginActivity. The login screen's
 * result is handed back with receiveResult, as Android would deliver it. waitForLogin then pumps
 * the main looper until the login status view hides, and the tests read the resulting texts and
 * views. setUp must run first so that the app's shared state and background tasks behave as in a
 * new process.
 */
package com.miretra.mea2.activities;

import com.miretra.mea2.AppSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.FreshProcess;
import com.miretra.mea2.models.artez.ArtezMobileParticipantWithSourceData;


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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * J20: fundraising from the landing screen's artez button, against the fundraising service's
 * stand-in (stubs/server/data/artez.json).
 */
@RunWith(RobolectricTestRunner.class)
public class ArtezJobsTest {

    /**
     * The application context, taken afresh in each setUp.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        LocalServer.ensureStarted();
        // Clears AppState's shared data left by an earlier test, so that the landing screen
        // reached in artezButtonIntent loads the festival again.
        FreshProcess.reset();
        // Background loads run at once; their results still reach the UI thread through its queue.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signInShowsProgressBadCredentialsFailAndLogoutForgets() throws Exception {
        // With no stored credentials the login screen opens.
        Intent artezButton = artezButtonIntent();
        // setup runs the activity through create, start and resume. With no saved credentials at
        // this point, it must start the login screen for a result.
        ActivityController<ArtezActivity> artez = Robolectric.buildActivity(ArtezActivity.class, artezButton).setup();
        // The login intent is kept because receiveResult matches the returned result to it.
        Intent loginIntent = shadowOf(artez.get()).getNextStartedActivityForResult().intent;
        assertEquals(ArtezLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // Leaves the artez screen's queue of started activities empty once the login intent has
        // been read.
        shadowOf(artez.get()).clearNextStartedActivities();

        // An empty field is refused.
        ArtezLoginActivity login = Robolectric.buildActivity(ArtezLoginActivity.class, loginIntent).setup().get();
        // Both fields are still empty here, so the username field gets the required-field error
        // and the login screen stays open.
        login.findViewById(R.id.artez_login_button).performClick();
        assertEquals(context.getString(R.string.artez_login_error_field_required),
                ((EditText) login.findViewById(R.id.artez_login_username)).getError().toString());
        assertTrue(!login.isFinishing());

        // Good credentials: welcome, event total, own progress, backgrounds from the festival's media.
        Intent credentials = signIn(login, "walker", "secret1");
        // Delivers the login screen's RESULT_OK and credentials to the artez screen's result
        // handler, which starts the sign-in.
        shadowOf(artez.get()).receiveResult(loginIntent, Activity.RESULT_OK, credentials);
        waitForLogin(artez.get());
        assertEquals("Welcome, Jamie", text(artez.get(), R.id.artez_welcome));
        assertEquals("So far Festival Walk has raised", text(artez.get(), R.id.artez_raised_total_label));
        assertEquals("$31250.50", text(artez.get(), R.id.artez_raised_total));
        assertEquals("$420.00 (70%)", text(artez.get(), R.id.artez_amount_raised_aids_ottawa_366));
        assertEquals(View.VISIBLE, artez.get().findViewById(R.id.artez_button_my_team_progress).getVisibility());
        // The background picture arrives after the text, so this loops up to 200 rounds of a 10 ms
        // sleep plus a main-looper idle, about 2 s of wall time.
        for (int i = 0; i < 200 && ((ImageView) artez.get().findViewById(R.id.artez_background)).getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(((ImageView) artez.get().findViewById(R.id.artez_background)).getDrawable());
        // The participant's amount shows whole on the default screen, under its pictures.
        View amount = artez.get().findViewById(R.id.artez_amount_raised_aids_ottawa_366);
        Rect shown = new Rect();
        // getGlobalVisibleRect is true if any part shows. A visible height equal to the view's own
        // height means the amount is not cut off at the top or bottom.
        assertTrue(amount.getGlobalVisibleRect(shown));
        assertEquals(amount.getHeight(), shown.height());
        artez.get().findViewById(R.id.artez_button_get_sponsors).performClick();
        assertEquals(View.VISIBLE, artez.get().findViewById(R.id.artez_get_sponsors_view).getVisibility());

        // The next visit signs in with the stored credentials; logout forgets them.
        ActivityController<ArtezActivity> again = Robolectric.buildActivity(ArtezActivity.class, artezButton).setup();
        // The first sign-in saved the credentials, so no login screen is started this time.
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        waitForLogin(again.get());
        assertEquals("Welcome, Jamie", text(again.get(), R.id.artez_welcome));
        // Turned (recreated with its saved state), the screen fetches its data again.
        again.recreate();
        waitForLogin(again.get());
        assertEquals("Welcome, Jamie", text(again.get(), R.id.artez_welcome));
        // Logout must both finish the screen and drop the saved credentials, as the next build
        // shows by starting the login screen again.
        again.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertTrue(again.get().isFinishing());
        ActivityController<ArtezActivity> afterLogout = Robolectric.buildActivity(ArtezActivity.class, artezButton).setup();
        loginIntent = shadowOf(afterLogout.get()).getNextStartedActivityForResult().intent;

        // Bad credentials: the failed-login dialog, and nothing stored.
        login = Robolectric.buildActivity(ArtezLoginActivity.class, loginIntent).setup().get();
        // The login screen returns RESULT_OK even for a wrong password. Only the artez screen's
        // request finds the failure and shows the dialog.
        shadowOf(afterLogout.get()).receiveResult(loginIntent, Activity.RESULT_OK, signIn(login, "walker", "wrong"));
        waitForLogin(afterLogout.get());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.message_artez_login_failed_dialog_title),
                shadowOf(dialog).getTitle().toString());
        // A failed sign-in must not leave a user name in the artez preferences.
        assertNull(context.getSharedPreferences(ArtezActivity.ARTEZ_PREFERENCES, Context.MODE_PRIVATE)
                .getString(ArtezActivity.ARTEZ_PREFERENCES_KEY_USER, null));
    }

    @Test
    public void dataShowsWithoutBackgroundMediaOrAParticipantName() throws Exception {
        // The festival has no media tagged for the fundraising backgrounds.
        JSONObject store = FreshProcess.bundledStore(context);
        JSONArray tags = new JSONArray();
        // Keeps every media tag whose name does not start with "artez", so no media is tagged for
        // the backgrounds.
        for (int i = 0; i < store.getJSONArray("mediaTags").length(); i++) {
            JSONObject tag = store.getJSONArray("mediaTags").getJSONObject(i);
            if (!tag.getString("name").startsWith("artez")) {
                tags.put(tag);
            }
        }
        // installStore also saves the current API version, so AppState reads this changed store
        // instead of discarding it.
        FreshProcess.installStore(context, store.put("mediaTags", tags));
        // commit writes synchronously, so the credentials are already stored when setup reads
        // them.
        context.getSharedPreferences(ArtezActivity.ARTEZ_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ArtezActivity.ARTEZ_PREFERENCES_KEY_USER, "walker")
                .putString(ArtezActivity.ARTEZ_PREFERENCES_KEY_PASSWORD, "secret1").commit();
        ArtezActivity artez = Robolectric.buildActivity(ArtezActivity.class, artezButtonIntent()).setup().get();
        waitForLogin(artez);
        assertEquals("Welcome, Jamie", text(artez, R.id.artez_welcome));
        assertEquals("$31250.50", text(artez, R.id.artez_raised_total));

        // An answer whose participant has no first name still shows the event's total.
        artez.new FetchArtezDataTask(artez.new ArtezLogin("7001", "walker", "secret1")).onPostExecute(
                new ArtezMobileParticipantWithSourceData("{\"event\": {\"eventName\": \"Festival Walk\","
                        + " \"eventAmountRaised\": 100.0}, \"participant\": {\"lastName\": \"Walker\"}}"));
        assertEquals("$100.00", text(artez, R.id.artez_raised_total));
    }

    /** The intent the landing screen's artez button sends, from the app's start. */
    private Intent artezButtonIntent() {
        // Starts the app from its splash screen, then presses the artez button on the landing
        // screen that follows.
        LandingActivity landing = AppSteps.pressLandingButton(AppSteps.landing(context), "artez");
        Intent intent = shadowOf(landing).getNextStartedActivity();
        assertEquals(ArtezActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(landing).clearNextStartedActivities();
        return intent;
    }

    /**
     * Fills both fields and presses login, then checks that the screen finished with RESULT_OK and
     * returns the result intent that carries the credentials.
     */
    private static Intent signIn(ArtezLoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.artez_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.artez_login_password)).setText(password);
        login.findViewById(R.id.artez_login_button).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        return shadowOf(login).getResultIntent();
    }

    private static void waitForLogin(Activity artez) throws InterruptedException {
        // Loops up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s, while the
        // login status shows. The assertion then requires GONE, so INVISIBLE would fail.
        for (int i = 0; i < 500 && artez.findViewById(R.id.artez_login_status).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, artez.findViewById(R.id.artez_login_status).getVisibility());
    }

    /**
     * Fails with a ClassCastException if the id does not belong to a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
