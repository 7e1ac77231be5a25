package com.miretra.mea2;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader, and with it AppState's shared data, from test to test; an
 * app started in a new process has none. Call reset() before starting the app in a test.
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
}
