package io.sentry.android.core;

/** Stand-in for sentry-android-core's SystemEventsBreadcrumbsIntegration (not on the class path); registered is set once register has run; lock guards it. */
public class SystemEventsBreadcrumbsIntegration {
    public boolean registered;
    public final Object lock = new Object();

    public void register(SentryAndroidOptions options) {
        registered = true;
    }
}
