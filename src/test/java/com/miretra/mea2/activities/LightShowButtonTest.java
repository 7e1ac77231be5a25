/*
 * Tests the landing screen's wham-city-lights button by driving the app from the launcher through
 * AppSteps. Inside the light-show window a press starts WhamActivity, whose demo plays the song
 * the landing registered. After windowOver has installed a store whose window has ended, the same
 * press opens WebBrowserActivity with an HTML message instead. The two message tests differ only
 * in locale: a German device qualifier still gets the English text, while a preferredLanguage
 * preference of fr gets the French one. windowOver must run before pressLightShowButton so that
 * the landing reads the changed store.
 */
package com.miretra.mea2.activities;

import com.sellelor.lib.ShowPhone;
import com.miretra.mea2.AppSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.miretra.mea2.FreshProcess;
import com.sellelor.lib.WhamMediaPlayer;
import com.sellelor.lib.activity.WhamActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;


/** J30: the landing screen's wham-city-lights button, inside and outside the festival's light-show window. */
@RunWith(RobolectricTestRunner.class)
public class LightShowButtonTest {

    private Context context;

    @Before
    public void setUp() {
        FreshProcess.reset();
        // The inline executor runs each AsyncTask's background work at once on the calling thread,
        // so loads finish during the press instead of on another thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        context = RuntimeEnvironment.getApplication();
    }

    /** From the launcher through the splash to the landing, then a press on the light-show button. */
    private Intent pressLightShowButton() {
        LandingActivity landing = AppSteps.pressLandingButton(AppSteps.landing(context), "wham-city-lights");
        Intent next = shadowOf(landing).getNextStartedActivity();
        // A press that started nothing fails here rather than with a null pointer in the calling
        // test.
        assertNotNull(next);
        return next;
    }

    /** The festival's light-show window over, as a later sync would leave the store. */
    private void windowOver() throws Exception {
        JSONObject store = FreshProcess.bundledStore(context);
        // Both bounds are set to a span that has already ended, so the landing sees the light-show
        // window as over.
        store.getJSONObject("festival").put("selleLorStart", "2015-07-01T18:00:00-0400")
                .put("selleLorEnd", "2015-07-05T23:00:00-0400");
        FreshProcess.installStore(context, store);
    }

    @Test
    public void insideTheWindowTheButtonOpensTheLightShowWithItsSong() throws Exception {
        Intent next = pressLightShowButton();
        assertEquals(WhamActivity.class.getName(), next.getComponent().getClassName());

        // the light show starts; its demo is the song the landing registered, without a calibration tone
        ShowPhone.prepare(0, 0);
        ActivityController<WhamActivity> show = Robolectric.buildActivity(WhamActivity.class, next).setup();
        WhamActivity activity = show.get();
        activity.demoButtonClicked(null);
        assertTrue(activity.getShowController().isPlayingScore());
        WhamMediaPlayer player = ReflectionHelpers.getField(activity, "whamMediaPlayer");
        // The song is set asynchronously, so the loop polls up to 100 times, 20 ms apart (about
        // two seconds at most), idling the main looper each round so posted callbacks run; it
        // stops as soon as lastSongPath is set.
        for (int i = 0; i < 100 && player.lastSongPath == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("scores/songs/trueThrush.wav", player.lastSongPath);
        // The controller takes the activity through the rest of its lifecycle so the test ends
        // with it destroyed.
        show.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "de")
    public void outsideTheWindowTheButtonShowsTheMessageInEnglishOnAGermanPhone() throws Exception {
        windowOver();
        Intent next = pressLightShowButton();
        assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("<h2>Light show</h2><p>The light show opens during the festival. Come back then!</p>",
                next.getStringExtra("com.miretra.mea2.activities.WebBrowserActivity.html"));
    }

    @Test
    public void outsideTheWindowTheButtonShowsTheMessageInFrench() throws Exception {
        windowOver();
        // The preference is written with commit, which is synchronous, so the landing reads fr
        // when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferredLanguage", "fr").commit();
        Intent next = pressLightShowButton();
        assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("com.miretra.mea2.activities.WebBrowserActivity.html")
                .startsWith("<h2>Spectacle lumineux</h2>"));
    }
}
