/*
 * Static helpers for window setup, copying a stream to a file, scaling sensor and audio values,
 * generating test tones, and looking up package and device details. Each lookup catches any
 * exception, logs it and returns a default: -1 for the version code and an empty string for the
 * version, package name and device id.
 */
package com.sellelor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lightshow util functions.
 *
 * Nothing in here should have any javascript or JNI stuff - those should go in {@link JavascriptHelper} and {@link FFTEngine} respectively.
 */
public final class DDUtil {
    private DDUtil() {}

    public static final boolean DROID_UI_DEBUG = false;

    private static Typeface typeface;

    public static final Uri DAN_DEACON_GOOGLE_PLAY = Uri.parse("https://play.google.com/store/music/artist/Example_Artist?id=exampleArtistId");

    public static void setDanFont(Context context, ViewGroup layout) {
    }

    /**
     * requestWindowFeature has to run before the activity sets its content view. Together with the
     * flags it hides the title bar and makes the window fullscreen.
     */
    public static void makeFullscreenWindow(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Copies {@link InputStream} in to {@link File} f
     *
     * @param in InputStream to copy from
     * @param newFileName File to copy to
     *
     * @return File copied on success, null on error

     */
    public static File copyFile(InputStream in, File newFileName) {
        // Copies in 1024-byte chunks until read returns -1. On any exception it logs the message
        // and returns null in place of the file.
        try {
            OutputStream out = new FileOutputStream(newFileName);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            newFileName = null;
        }
        return newFileName;
    }

    /**
     * Rewrites event.values in place and returns that same array. Each axis is divided by 9.8 and
     * clamped to [-1, 1], so 4.9 becomes 0.5 and 19.6 becomes 1.
     */
    public static float[] normalizedSensorValues(SensorEvent event) {
        // normalized acceleration falls in [-1,1]
        event.values[0] /= (9.8 /* Earth's gravity */);
        event.values[1] /= (9.8 /* Earth's gravity */);
        event.values[2] /= (9.8 /* Earth's gravity */);

        event.values[0] = Math.max(-1.0f, Math.min(1.0f, event.values[0]));
        event.values[1] = Math.max(-1.0f, Math.min(1.0f, event.values[1]));
        event.values[2] = Math.max(-1.0f, Math.min(1.0f, event.values[2]));
        return event.values;
    }

    /**
     * Builds a sine tone assuming a 44100 Hz sample rate. mult is the number of samples per cycle,
     * so hz = 441 gives mult = 100, one full cycle every 100 samples, with values in [-1, 1].
     */
    public static float[] fillSamples(int size, double hz) {
        float[] buffer = new float[size];// compute pure tone samples at
        // freqOfTone
        double mult = 44100.0 / hz;
        for (int i = 0; i < buffer.length; i++) {
            double val = Math.sin(i / mult * Math.PI * 2);
            buffer[i] = (float) val;
        }
        return buffer;
    }

    public static final int NOTIFICATION_DANDEACON = 1;

    public static long getPackageVersionCode(Context activity) {
        long rc = -1;
        try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            rc = pinfo.versionCode;
        } catch (Exception e) {
            Log.e("WhamActivity", "Error getting version code and device ID", e);
        }
        return rc;
    }

    public static String getPackageVersion(Context activity) {
        String versionName = "";
        try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {
            Log.e("WhamActivity", "Error getting version code and device ID", e);
        }
        return versionName;
    }

    public static String getPackageName(Context activity) {
        String packageName = "";
        try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            packageName = pinfo.packageName;
        } catch (Exception e) {
            Log.e("WhamActivity", "Error getting version code and device ID", e);
        }
        return packageName;
    }

    public static String getDeviceUuid(Context activity) {
        String devId = "";
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            devId = tm.getDeviceId();
            // getDeviceId can return null; it is mapped to an empty string so this method never
            // returns null.
            if (devId == null) devId = "";
        } catch (Exception e) {
            Log.e("WhamActivity", "Error getting version code and device ID", e);
        }
        return devId;
    }

    public static final String PREF_HEARD_SONG_QUEUE = "heardSongQueue";
    public static final String PREFS_NAME = "updateCheckPrefs";

    /**
     * Converts with 20·log10, adds 14, then clamps the result to [-128, 0]. For example, 0.1 gives
     * -20 + 14 = -6, 1.0 gives 14, clamped to 0, and 0 gives about -256 + 14 = -242, clamped to
     * -128.
     */
    public static float amplitudeToDecibels(float amplitude) {
        // dBFS: decibels relative to full scale
        final float min = 1.5849e-13f;  // keeps log10 away from zero

        float decibels = (float) (20.0 * Math.log10(amplitude + min));
        decibels += 14; // fudge factor
        if (decibels < -128) decibels = -128;
        if (decibels > 0) decibels = 0;
        return decibels;
    }

}
