package io.sentry.android.core;

import android.app.Application;

/** Stand-in for SentryPerformanceProvider's activity callbacks; m = the provider. */
public abstract class PerformanceActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public SentryPerformanceProvider m;
}
