package io.sentry.android.core;

/** Stand-in for sentry-android-core's AnrIntegration (not on the class path); registered is set once register has run; lock guards it. */
public class AnrIntegration {
    public boolean registered;
    public final Object lock = new Object();

    public void register(SentryAndroidOptions options) {
        registered = true;
    }
}
