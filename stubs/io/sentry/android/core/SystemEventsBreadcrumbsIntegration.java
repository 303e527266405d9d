package io.sentry.android.core;

/** Stand-in for sentry-android-core's SystemEventsBreadcrumbsIntegration (not on the class path); n = registered flag, o = its lock, a = register. */
public class SystemEventsBreadcrumbsIntegration {
    public boolean n;
    public final Object o = new Object();

    public void a(SentryAndroidOptions options) {
        n = true;
    }
}
