package io.sentry.android.core;

import android.app.Application;

/** Stand-in for SentryPerformanceProvider's activity callbacks (R8 name); m = the provider. */
public abstract class w0_2 implements Application.ActivityLifecycleCallbacks {
    public SentryPerformanceProvider m;
}
