package com.miretra.mea2;

import android.content.Context;
import android.preference.PreferenceManager;

import com.miretra.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Robolectric keeps one class loader, and with it AppState's shared data, from test to test; an
 * app started in a new process has none. Call reset() before starting the app in a test.
 * installStore() leaves a changed festival store where an earlier run or sync would have left it.
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void reset() {
        try {
            for (String name : new String[] {"appData", "userData", "statsData"}) {
                Field field = AppState.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bundled store, assets/app595.json, to change before installStore. */
    public static JSONObject bundledStore(Context context) throws IOException, JSONException {
        InputStream in = context.getAssets().open("app" + AppConfig.APP_ID + ".json");
        try {
            return new JSONObject(new String(IOUtils.readFullBytes(in), "UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * Writes the store as the private app595.json, which AppData reads in place of the asset. The
     * saved API version keeps the first AppState from wiping it as a cache of an older version.
     */
    public static void installStore(Context context, JSONObject store) throws IOException {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("cmsApiVersion", AppConfig.API_VERSION).commit();
        OutputStream out = context.openFileOutput("app" + AppConfig.APP_ID + ".json", Context.MODE_PRIVATE);
        try {
            out.write(store.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
