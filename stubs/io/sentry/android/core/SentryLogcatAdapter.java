package io.sentry.android.core;

import android.util.Log;

/**
 * Stand-in for the Sentry Android Gradle plugin's logcat adapter.
 * Each method writes to android.util.Log at its level, under Log's name for it.
 */
public final class SentryLogcatAdapter {
    private SentryLogcatAdapter() {}

    public static int d(String tag, String msg) { return Log.d(tag, msg); }

    public static int d(String tag, String msg, Throwable tr) { return Log.d(tag, msg, tr); }

    public static int e(String tag, String msg) { return Log.e(tag, msg); }

    public static int e(String tag, String msg, Throwable tr) { return Log.e(tag, msg, tr); }

    public static int i(String tag, String msg) { return Log.i(tag, msg); }

    public static int w(String tag, String msg) { return Log.w(tag, msg); }

    public static int w(String tag, String msg, Throwable tr) { return Log.w(tag, msg, tr); }
}
