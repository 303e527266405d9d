package io.sentry.android.core;

import android.app.Application;

/** Stand-in for sentry-android-core's SentryPerformanceProvider (not on the class path); k = application, l = its activity callbacks. */
public class SentryPerformanceProvider {
    public Application k;
    public PerformanceActivityCallbacks l;
}
