package io.sentry.android.core;

import android.app.Application;

/** Stand-in for SentryPerformanceProvider's activity callbacks, which hold their provider. */
public abstract class PerformanceActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public SentryPerformanceProvider provider;
}
