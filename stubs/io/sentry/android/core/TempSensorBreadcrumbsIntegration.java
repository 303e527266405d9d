package io.sentry.android.core;

import io.sentry.SentryOptions;

/** Stand-in for sentry-android-core's 7.x TempSensorBreadcrumbsIntegration (not on the class path); n = registered flag, o = its lock, a = register. */
public class TempSensorBreadcrumbsIntegration {
    public boolean n;
    public final Object o = new Object();

    public void a(SentryOptions options) {
        n = true;
    }
}
