package com.miretra.mea2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.MyEventAppActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The steps a user takes that the jobs' tests share: the phone's networks, the way from the
 * launcher to the landing screen, the data load, a press on one of its buttons, and the screen
 * that opens.
 */
public final class AppSteps {
    private AppSteps() {
    }

    /** Wi-Fi on or off, the networks named as a device names them (the app reads the type name). */
    public static void wifi(Context context, boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(connected ? wifi : null);
    }

    /** The screen that the last one started, which must be the expected one, created and shown. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** From the launcher: the splash screen, then, after its delay, the landing screen. */
    public static LandingActivity landing(Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MyEventAppActivity splash = Robolectric.buildActivity(MyEventAppActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return follow(splash, LandingActivity.class);
    }

    /** Loads as the splash screen does: in the background, the listener called on the UI thread. */
    public static AppData loadAsSplash(AppState appState) throws InterruptedException {
        final AppData[] loaded = new AppData[1];
        appState.loadData(new AppState.OnAppDataLoadedListener() {
            @Override
            public void onAppDataLoad(AppData data) {
                loaded[0] = data;
            }
        });
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return loaded[0];
    }

    /** A press on the landing screen's button with this function; the landing screen is returned. */
    public static LandingActivity pressLandingButton(LandingActivity landing, String function) {
        ViewGroup table = (ViewGroup) landing.findViewById(R.id.landing_buttons);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View icon = ((ViewGroup) row.getChildAt(c)).getChildAt(0);
                if (function.equals(((Button) icon.getTag()).getFunction())) {
                    icon.performClick();
                    ShadowLooper.idleMainLooper();
                    return landing;
                }
            }
        }
        throw new AssertionError("no " + function + " button");
    }
}
