/*
 * Supplies the theme index and the app name used with it, for an app that has one theme. Neither
 * method keeps any state, and both can be called in any order.
 */
package com.miletia.burpsounds;

import android.content.Context;

/**
 * The app's theme and the names that go with it. The app has a single theme.
 */
final class DreamBigTheme {

    private DreamBigTheme() {
    }

    /**
     * The index of the app's theme: always 0, the app having one theme.
     */
    static int getThemeIndex(Context context) {
        return 0;
    }

    /**
     * The app's name, its application label. The one theme uses it, whatever the index.
     */
    static String getAppName(Context context, int themeIndex) {
        // Reads the label from the application info each time it is called, so a change in locale
        // is picked up; themeIndex is not read.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
