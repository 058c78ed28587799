/*
 * Stand-in for the Crashlytics crash-report service, which no package registry serves.
 * It reports nothing: the app's calls to it are accepted and dropped.
 */
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void start(Context context) {
    }

    public static void setString(String key, String value) {
    }
}
