package com.sellelor.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The light show (L1..L8) on its own, with MyApplication as the application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class LightShowJobsTest {
    private ActivityController<? extends android.app.Activity> controller;
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // the microphone hears a 1 kHz tone, at the pace of a real one
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, n++) {
                    data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * 1000 * n / 44100.0));
                }
                SystemClock.sleep(Math.max(1, size * 1000L / 44100));
                return size;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The battery's state, as the system keeps it (a sticky broadcast). */
    private static void battery(int percent, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private WhamActivity start() {
        ActivityController<WhamActivity> c = Robolectric.buildActivity(WhamActivity.class).create();
        controller = c;
        // hidden until its page has loaded; the web view loads every page it is given
        assertEquals(View.INVISIBLE, c.get().getWebView().getVisibility());
        shadowOf(c.get().getWebView()).performSuccessfulPageLoadClientCallbacks();
        c.start().postCreate(null).resume().visible();
        return c.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    /** Waits until the update check has copied the show into the score folder and the page is shown. */
    private static void awaitPage(WhamActivity activity) throws Exception {
        await(() -> activity.getWebView().getVisibility() == View.VISIBLE && activity.isPageLoaded());
    }

    private static File scoreFolder(WhamActivity activity) {
        return new File(AudioProcessor.getInstance(activity).getFftEngine().getScoreFolder());
    }

    private static MyUnannotatedJavascriptInterface page(WhamActivity activity) {
        return (MyUnannotatedJavascriptInterface) shadowOf(activity.getWebView()).getJavascriptInterface("androidInterface");
    }

    /** What the view draws, as Robolectric's canvas records it. */
    private static ShadowLegacyCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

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
        awaitPage(activity);
        // the page, copied into the score folder, was loaded and then started
        assertTrue(new File(scoreFolder(activity), "lightshow.html").isFile());
        assertEquals("javascript:selleLorOS = 'android'; lightShow.pause(false)", shadowOf(webView).getLastLoadedUrl());

        FFTEngine engine = AudioProcessor.getInstance(activity).getFftEngine();
        await(() -> engine.getLastFiredFrame() >= 0);
        float[] fft = engine.getLastFft();
        int peak = 0;
        for (int i = 1; i < fft.length; i++) if (fft[i] > fft[peak]) peak = i;
        assertEquals(1000 * AudioProcessor.FFT_SIZE / 44100, peak);

        View curve = activity.findViewById(R.id.mainOscilloscope);
        assertTrue(draw(curve).getLinePaintHistoryCount() > 100);
    }
}
