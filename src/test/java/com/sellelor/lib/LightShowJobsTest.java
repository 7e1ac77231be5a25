/*
 * Exercises the light show screens, WhamActivity and FFTActivity, together with the audio engine,
 * media players, dialogs and DataStreamer, with MyApplication as the application.
 * ShowPhone.prepare feeds the microphone, and ShadowDataStreamer replaces DataStreamer's native
 * calls. start() fires the web view's page-load callbacks before the activity becomes visible.
 * await polls while running the main looper, because audio, the score update check and streaming
 * run on other threads. The controller field lets tearDown destroy whichever screen a test left
 * running. players records every MediaPlayer created, so playing() can find the started one.
 */
package com.sellelor.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.sellelor.lib.activity.FFTActivity;
import com.sellelor.lib.activity.MyUnannotatedJavascriptInterface;
import com.sellelor.lib.activity.WhamActivity;
import com.sellelor.lib.view.SpectroView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import localserver.LocalServer;

/** The light show (L1..L8) on its own, with MyApplication as the application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, shadows = LightShowJobsTest.ShadowDataStreamer.class)
public class LightShowJobsTest {
    /**
     * Holds the last screen started; tests that destroy their screen themselves reset it to null.
     */
    private ActivityController<? extends android.app.Activity> controller;
    /**
     * Filled by the create listener in setUp, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // the microphone hears a 1 kHz tone, at the pace of a real one
        ShowPhone.prepare(12000, 1000);
        // Records every player created after this point, including the song and the calibration
        // tone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so WhamActivity can listen to it and L6 can find it by type.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        // Skipped when no screen was started or a test already destroyed its own.
        if (controller != null) controller.pause().stop().destroy();
    }

    private WhamActivity start() {
        // Only created at first, so the page-load callbacks can be fired while the web view is
        // still hidden.
        ActivityController<WhamActivity> c = Robolectric.buildActivity(WhamActivity.class).create();
        controller = c;
        // hidden until its page has loaded; the web view loads every page it is given
        assertEquals(View.INVISIBLE, c.get().getWebView().getVisibility());
        shadowOf(c.get().getWebView()).performSuccessfulPageLoadClientCallbacks();
        // The rest of the lifecycle runs only after the page has reported a successful load.
        c.start().postCreate(null).resume().visible();
        return c.get();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Allows up to 15 s of real time, checking the condition before each 50 ms pause and
        // looper run; on expiry the test fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    /** Waits until the update check has copied the show into the score folder and the page is shown. */
    private static void awaitPage(WhamActivity activity) throws Exception {
        // The page is expected as a file URL of lightshow.html inside the score folder.
        String page = "file://" + new File(scoreFolder(activity), "lightshow.html");
        await(() -> page.equals(shadowOf(activity.getWebView()).getLastLoadedUrl()));
        // Gives 600 ms of looper time after the load before checking that the page counts as
        // loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.isPageLoaded());
    }

    private static File scoreFolder(WhamActivity activity) {
        // The score folder comes from the FFT engine of the AudioProcessor singleton.
        return new File(AudioProcessor.getInstance(activity).getFftEngine().getScoreFolder());
    }

    private static MyUnannotatedJavascriptInterface page(WhamActivity activity) {
        // The page's bridge is the object registered on the web view under the name
        // "androidInterface".
        return (MyUnannotatedJavascriptInterface) shadowOf(activity.getWebView()).getJavascriptInterface("androidInterface");
    }

    /** What the view draws, as Robolectric's canvas records it. */
    private static ShadowLegacyCanvas draw(View view) {
        // The bitmap takes the view's size, so the view must already be laid out with non-zero
        // width and height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Returns the canvas's recorded history of draw calls rather than pixels.
        return Shadow.extract(canvas);
    }

    private static void click(AlertDialog dialog, int button) {
        // Idles after the click so the work the dialog's listener posts runs before the test goes
        // on.
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Returns the first player in STARTED state, or null if none is playing.
     */
    private MediaPlayer playing() {
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return p;
        }
        return null;
    }

    // L1
    @Test
    public void showScreenShowsPageOnceLoadedAndDrawsMicrophoneCurve() throws Exception {
        WhamActivity activity = start();
        WebView webView = activity.getWebView();
        // the page, copied into the score folder, is loaded, started, then shown
        awaitPage(activity);
        // After loading, the page is told it runs on Android and its show is unpaused.
        assertEquals("javascript:selleLorOS = 'android'; lightShow.pause(false)", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());

        FFTEngine engine = AudioProcessor.getInstance(activity).getFftEngine();
        await(() -> engine.getLastFiredFrame() >= 0);
        float[] fft = engine.getLastFft();
        int peak = 0;
        for (int i = 1; i < fft.length; i++) if (fft[i] > fft[peak]) peak = i;
        // The strongest bin must match 1000 Hz at a 44100 Hz rate, with integer division; for
        // example, an FFT_SIZE of 4096 would give bin 92.
        assertEquals(1000 * AudioProcessor.FFT_SIZE / 44100, peak);

        View curve = activity.findViewById(R.id.mainOscilloscope);
        // More than 100 recorded line draws show that a curve was traced, not just a frame.
        assertTrue(draw(curve).getLinePaintHistoryCount() > 100);
    }
    // L2
    @Test
    public void demoPlaysOnThisPhoneOrAfterTheCalibrationToneAndFadesTheScreen() throws Exception {
        WhamActivity activity = start();
        awaitPage(activity);
        activity.findViewById(R.id.infoButton).performClick();
        activity.findViewById(R.id.demoButton).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the single-phone choice, and the positive button confirms it.
        assertEquals("Just my phone", shadowOf(choice).getItems()[1]);
        shadowOf(choice).clickOnItem(1);
        click(choice, DialogInterface.BUTTON_POSITIVE);

        // the demo score plays with its song, and the screen fades
        assertTrue(activity.getShowController().isPlayingScore());
        await(() -> playing() != null);
        // The song player is read from a private field to check which file was asked for.
        WhamMediaPlayer song = ReflectionHelpers.getField(activity, "whamMediaPlayer");
        assertEquals("trueThrush.wav", song.lastSongPath);
        View vignette = activity.findViewById(R.id.vignette);
        // The fade may already have finished, so either a running animation or an invisible
        // vignette passes.
        await(() -> vignette.getAnimation() != null || vignette.getVisibility() == View.INVISIBLE);
        // 3.1 s of looper time lets the fade animation complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.INVISIBLE, vignette.getVisibility());

        // several phones: the calibration tone first, then the score
        activity.findViewById(R.id.demoButton).performClick();
        // Pressing demo again stops the song and the score before asking anew.
        assertNull(playing());
        assertFalse(activity.getShowController().isPlayingScore());
        choice = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming without picking an item leads to the multi-phone path and its gathering
        // dialog.
        click(choice, DialogInterface.BUTTON_POSITIVE);
        AlertDialog gather = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Multi-phone demo", shadowOf(gather).getTitle());
        click(gather, DialogInterface.BUTTON_POSITIVE);
        // Confirming the gathering dialog starts the calibration tone, and no score is playing
        // yet.
        MediaPlayer tone = playing();
        assertNotNull(tone);
        assertFalse(activity.getShowController().isPlayingScore());
        // the score starts lined up with five seconds after the tone began: here from about 3 s
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        // END means the tone's player has been released by the time the score starts.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
        assertTrue(activity.getShowController().isPlayingScore());
        await(() -> playing() != null);
    }

    // L3
    @Test
    public void infoTogglesButtonsAndRemindMeNotifiesTomorrow() throws Exception {
        WhamActivity activity = start();
        View moreInfo = activity.findViewById(R.id.moreInfoButton);
        View demo = activity.findViewById(R.id.demoButton);
        View logo = activity.findViewById(R.id.selleLorLogo);
        // More info starts hidden, and the info button reveals it and the demo button while hiding
        // the logo.
        assertEquals(View.INVISIBLE, moreInfo.getVisibility());
        activity.findViewById(R.id.infoButton).performClick();
        assertEquals(View.VISIBLE, moreInfo.getVisibility());
        assertEquals(View.VISIBLE, demo.getVisibility());
        assertEquals(View.INVISIBLE, logo.getVisibility());

        // More info hides itself, brings the logo back and opens a dialog.
        moreInfo.performClick();
        assertEquals(View.INVISIBLE, moreInfo.getVisibility());
        assertEquals(View.VISIBLE, logo.getVisibility());
        // Two dialogs are answered in turn: the first is declined, then the one shown after it is
        // accepted, which schedules the reminder.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The reminder is due more than an hour from now.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 60 * 60 * 1000);
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing the alarm posts a notification with the launcher icon.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.launcher_icon, notification.icon);
    }

    // L4
    @Test
    public void longPressOnInfoShowsSpectrogram() throws Exception {
        WhamActivity activity = start();
        ViewGroup layout = activity.findViewById(R.id.layoutMain);
        View info = activity.findViewById(R.id.infoButton);
        long down = SystemClock.uptimeMillis();
        // Sends only a down event, so the press stays held.
        info.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing past the long-press timeout triggers the long-press handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The spectrogram is added as the last child of the main layout.
        View spectrogram = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(spectrogram instanceof SpectroView);
        // It spans the layout's full width and draws at least one rectangle.
        assertEquals(layout.getWidth(), spectrogram.getLayoutParams().width);
        assertTrue(draw(spectrogram).getRectPaintHistoryCount() > 0);
    }

    // L5
    @Test
    public void updateCheckShowsProgressAndCopiesScores() throws Exception {
        WhamActivity activity = start();
        View progress = activity.findViewById(R.id.progressIndicator);
        File folder = scoreFolder(activity);
        // The progress indicator must first appear and then hide, in that order.
        await(() -> progress.getVisibility() == View.VISIBLE);
        await(() -> progress.getVisibility() == View.INVISIBLE);
        // These five files are the show page, the demo score and its song, and one more score with
        // its song.
        for (String file : new String[] {"lightshow.html", "trueThrushDemo.js", "trueThrush.wav", "usaI.js", "usaI.wav"}) {
            assertTrue(file, new File(folder, file).isFile());
        }
    }

    // L6
    @Test
    public void pageDrivesAccelerometerLedVibrationBrightnessAndQuit() throws Exception {
        // At 10 % battery and discharging, the screen brightness is held at 0.1 once the page is
        // up.
        ShowPhone.battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        WhamActivity activity = start();
        awaitPage(activity);
        idle();
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        MyUnannotatedJavascriptInterface page = page(activity);

        page.processCommand("accelerometer:on");
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
        // A value of 9.8 on y is reported to the page as 1.000.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 9.8f, 0}).build());
        await(() -> shadowOf(activity.getWebView()).getLastLoadedUrl().startsWith("javascript:lightShow.accelerometer(0.000, 1.000,"));

        page.enableLED(true);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // Enabling the LED puts the activity's camera flash into torch mode.
        assertEquals("torch", camera.getParameters().getFlashMode());

        page.processCommand("vibrate");
        assertTrue(shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // the page's brightness holds only once the phone charges
        page.processCommand("brightness:0.6");
        idle();
        // While discharging, the page's brightness request is ignored and 0.1 stays.
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        ShowPhone.battery(10, BatteryManager.BATTERY_STATUS_CHARGING);
        page.processCommand("brightness:0.6");
        idle();
        // Once the phone charges, the same request sets 0.6.
        assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        page.processCommand("quit");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Quit finishes the screen within 1 s of looper time.
        assertTrue(activity.isFinishing());
    }

    // L7
    @Test
    public void fftScreenShowsSecondsSinceLastFrame() throws Exception {
        ActivityController<FFTActivity> c = Robolectric.buildActivity(FFTActivity.class).setup();
        controller = c;
        // The FFT screen builds its views in code: the header text is the first child of the main
        // group and the FFT view the second.
        ViewGroup layout = (ViewGroup) c.get().findViewById(android.R.id.content);
        ViewGroup main = (ViewGroup) layout.getChildAt(0);
        TextView header = (TextView) main.getChildAt(0);
        // The header reads 0 seconds once a frame has just arrived.
        await(() -> "0".equals(header.getText().toString()));
        View fftView = main.getChildAt(1);
        assertTrue(draw(fftView).getDescription() != null);
    }

    // FFT screen: resumed at once it goes on hearing the microphone; destroyed, its timer ends
    @Test
    public void fftScreenHearsOnAfterQuickResumeAndEndsItsTimerOnceDestroyed() throws Exception {
        // Timer threads that exist before the screen starts, so that only the new ones are
        // expected to end.
        Set<Thread> timers = timerThreads();
        ActivityController<FFTActivity> c = Robolectric.buildActivity(FFTActivity.class).setup();
        controller = c;
        FFTEngine engine = AudioProcessor.getInstance(c.get()).getFftEngine();
        await(() -> engine.getLastFiredFrame() >= 0);
        // A quick pause and resume must not stop the microphone feed; frame 3 still arrives
        // afterwards.
        c.pause().resume();
        await(() -> engine.getLastFiredFrame() >= 3);
        c.pause().stop().destroy();
        // Cleared so tearDown does not destroy the screen a second time.
        controller = null;
        // Passes once every live Timer thread was already present before this test.
        await(() -> timers.containsAll(timerThreads()));
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number unless given a name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    // DataStreamer: the native consumer hears one EOF after a stream, and one with no network
    @Test
    public void streamEndsOnceWithOrWithoutNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Streams from the local test server's Android client endpoint.
        String url = LocalServer.ensureStarted().getAddress() + "festival/595/api/v1/client/android";
        new DataStreamer(url, new byte[0], 1, context).start();
        await(() -> ShadowDataStreamer.eofs.containsKey(1L));
        // Waits 300 ms longer so a second EOF for ptr 1 would have time to show up.
        Thread.sleep(300);
        assertEquals(Integer.valueOf(1), ShadowDataStreamer.eofs.get(1L));

        // With no active network, the stream for ptr 2 must still end with an EOF.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new DataStreamer(url, new byte[0], 2, context).start();
        await(() -> ShadowDataStreamer.eofs.containsKey(2L));
    }

    /** The native consumer of a DataStreamer: counts the EOFs each ptr receives. */
    @Implements(DataStreamer.class)
    public static class ShadowDataStreamer {
        /**
         * Shared by all tests and written from streaming threads, hence a concurrent map; the
         * tests use ptrs 1 and 2.
         */
        static final Map<Long, Integer> eofs = new ConcurrentHashMap<Long, Integer>();

        @Implementation
        protected static void processDataChunk(long ptr, byte[] buffer, int numRead) {
        }

        @Implementation
        protected static void processEof(long ptr) {
            // The first EOF stores 1, and each later one adds 1.
            eofs.merge(ptr, 1, Integer::sum);
        }
    }

    // L8
    @Test
    public void lightShowOnItsOwnRegistersSongsDemoAndTone() throws Exception {
        WhamActivity activity = start();
        WhamController wc = WhamController.getInstance(activity);
        // The registered songs are 1 to 5, 7 and 8, with 8 as the demo.
        assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(1, 2, 3, 4, 5, 7, 8)), wc.getSongNumbers());
        assertEquals(8, wc.getDemoSongNumber());
        assertEquals("demoToneMono16.wav", wc.getDemoCalibrationToneAssetPath());
        // the show screen hands every registered song to the engine, which brings its score in
        await(() -> !AudioProcessor.getInstance(activity).getFftEngine().isCheckingForUpdates());
        for (int number : wc.getSongNumbers()) {
            assertTrue(new File(scoreFolder(activity), wc.getSong(number).path).isFile());
        }
    }

    // WhamMediaPlayer: a song past its end stays finished
    @Test
    public void songPastItsEndIsNotRestarted() throws Exception {
        WhamActivity activity = start();
        // The song is asked to continue from 1.0, and 6 s of looper time lets it run to
        // completion.
        activity.continuePlayingSong("scores/songs/trueThrush.wav", 1.0);
        MediaPlayer song = playing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(song).getState());
        // Asking to continue from 7.0 must leave the finished player stopped.
        activity.continuePlayingSong("scores/songs/trueThrush.wav", 7.0);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(song).getState());
    }

    // Without a calibration tone the demo plays straight away
    @Test
    public void demoWithoutCalibrationTonePlaysAtOnce() throws Exception {
        WhamActivity activity = start();
        WhamController wc = WhamController.getInstance(activity);
        // The controller comes from getInstance and outlives this test, so the finally block
        // restores the tone path.
        wc.setDemoCalibrationToneAssetPath(null);
        try {
            awaitPage(activity);
            // Calls the click handler directly, with no view, and the score must be playing at
            // once.
            activity.demoButtonClicked(null);
            assertTrue(activity.getShowController().isPlayingScore());
        } finally {
            wc.setDemoCalibrationToneAssetPath("demoToneMono16.wav");
        }
    }
}
