/*
 * Connects Java to the activity's WebView: it loads files from assets, disk or URLs, runs
 * JavaScript on the UI thread, and hands script results back to a waiting caller. A call that
 * wants a result takes a fresh index from evalJsIndex, injects a wrapper that reports back through
 * androidInterface.processReturnValue, and blocks in waitForJsReturnValue. processJsReturnValue
 * then stores the value and wakes the waiter. The methods here touch jsReturnValues only while
 * holding jsReturnValueLock.
 */
package com.sellelor.lib;

import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.sellelor.lib.activity.WhamActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringEscapeUtils;

public class JavascriptHelper {

    private final WhamActivity whamActivity;

    public JavascriptHelper(WhamActivity whamActivity) {
        this.whamActivity = whamActivity;

    }

    /**
     * Picks the source in this order: a string with the asset prefix opens from the app's assets,
     * then an existing file path, then a URL. A malformed URL or any read error returns null, and
     * the stream is closed in finally either way. Data is read in 10,000-byte chunks.
     */
    public byte[] loadFile(String urlStr) throws FileNotFoundException {
        final int chunkSize = 10000;
        byte[] buff = new byte[chunkSize];
        int n;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            if (urlStr.startsWith(WhamActivity.ANDROID_ASSET_URL_PREFIX)) {
                is = whamActivity.getAssets().open(urlStr.substring(WhamActivity.ANDROID_ASSET_URL_PREFIX.length()));
            } else if (new File(urlStr).exists()) {
                is = new FileInputStream(urlStr);
            } else {
                try {
                    is = new URL(urlStr).openStream();
                } catch (MalformedURLException e) {
                    return null;
                }
            }
            while ((n = is.read(buff)) >= 1) {
                bout.write(buff, 0, n);
            }
            return bout.toByteArray();
        } catch (Exception e) {
            Log.e("WhamActivity", "Error reading " + urlStr, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // how rude
                }
            }
        }
        return null;
    }

    public final AtomicInteger evalJsIndex = new AtomicInteger(0);
    public final Map<Integer, String> jsReturnValues = new HashMap<Integer, String>();
    public final Object jsReturnValueLock = new Object();

    /**
     * Returns an empty string when the page is not loaded and null when no result is wanted.
     * Otherwise it returns the reported value, or an empty string after 2000 ms.
     */
    public String evalJs(String js, boolean wantsReturnValue) {
        String rc = null;

        if (!whamActivity.isPageLoaded()) {
            Log.e("WhamActivity.JS", "Can't execute JS because page has not been loaded: " + js);
            return "";
        }

        if (wantsReturnValue) {
            int myIndex = evalJsIndex.incrementAndGet();

            // the page hands the result back through androidInterface.processReturnValue
            String input = StringEscapeUtils.escapeEcmaScript(js);
            // If the page has no evalJsForAndroid, an empty result is reported at once, so the
            // caller does not sit out the timeout.
            String evaljs = "javascript:" + "if (!window.evalJsForAndroid) \n" +
                    "    androidInterface.processReturnValue(" + myIndex + ", ''); \n" +
                    "else \n" +
                    "    window.evalJsForAndroid(" + myIndex + ", '" + input + "');";

            executeJsOnMainThread(evaljs);

            rc = waitForJsReturnValue(myIndex, 2000, js);
        } else {
            executeJsOnMainThread("javascript:" + js);
            rc = null;
        }
        return rc;
    }

    public void executeJsOnMainThread(final String js) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                whamActivity.getWebView().loadUrl(js);
            }
        };
        // Runs inline when already on the main looper and otherwise posts to the activity's
        // handler, because WebView calls belong on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            whamActivity.getHandler().post(runnable);
    }

    /**
     * Each pass removes the value under the lock; if it is absent, the pass waits for the
     * remaining time, and notifyAll from processJsReturnValue ends the wait early. With a 2000 ms
     * limit and a value posted at 500 ms, the wait wakes and the next pass returns the value. A
     * timeout or an interrupt returns an empty string.
     */
    public String waitForJsReturnValue(int index, int timeoutMs, String js) {
        String returnVal;
        long started = System.currentTimeMillis();
        while (true) {
            long elapsedMs = System.currentTimeMillis() - started;
            if (elapsedMs > timeoutMs)
                break;

            synchronized (jsReturnValueLock) {
                returnVal = jsReturnValues.remove(index);
                if (returnVal == null) {
                    long timeToSleep = timeoutMs - (System.currentTimeMillis() - started);
                    if (timeToSleep > 0) {
                        try {
                            jsReturnValueLock.wait(timeToSleep);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    return returnVal;
                }
            }
        }

        Log.e("WhamActivity.JS", "Giving up; waited " + (timeoutMs / 1000) + "sec for return value " + index + " for " + js);
        return "";
    }

    public void processJsReturnValue(int index, String returnVal) {
        synchronized (jsReturnValueLock) {
            jsReturnValues.put(index, returnVal);
            jsReturnValueLock.notifyAll();
        }
    }

    public long lastLightshowLastmod = 0;

    public void loadLightshowHtml(final String path, boolean forceReload) throws MalformedURLException {

        // lastModified is 0 for a missing file, which never exceeds the starting value, so nothing
        // loads. The page reloads only when the file is newer than the last one loaded.
        final long lastmod = new File(path).lastModified();
        if (lastLightshowLastmod < lastmod) {
            Log.i("WhamActivity", "Reloading lightshow.html: " + path);
            lastLightshowLastmod = lastmod;
            whamActivity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The view is hidden and the cache cleared before loading, so the new file is
                    // not served from the cache.
                    whamActivity.setWebViewVisibility(View.INVISIBLE);
                    whamActivity.getWebView().clearCache(true);
                    whamActivity.getWebView().loadUrl("file://" + path);
                }
            });
        }
    }
}
