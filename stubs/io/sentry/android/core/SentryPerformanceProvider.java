package io.sentry.android.core;

import android.app.Application;

/** Stand-in for sentry-android-core's SentryPerformanceProvider (not on the class path): the application and its activity callbacks. */
public class SentryPerformanceProvider {
    public Application application;
    public PerformanceActivityCallbacks activityCallbacks;
}
