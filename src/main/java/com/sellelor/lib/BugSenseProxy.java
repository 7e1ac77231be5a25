package com.sellelor.lib;

import android.content.Context;

/**
 * A no-op stand-in for BugSense crash reporting.
 */
public class BugSenseProxy {

    /**
     * Intentionally empty; callers can keep calling setup with no effect.
     */
    public static void setup(Context context) {
    }
}
