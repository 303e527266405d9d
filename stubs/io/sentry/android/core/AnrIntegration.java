package io.sentry.android.core;

/** Stand-in for sentry-android-core's AnrIntegration (not on the class path); k = registered flag, l = its lock, a = register. */
public class AnrIntegration {
    public boolean k;
    public final Object l = new Object();

    public void a(SentryAndroidOptions options) {
        k = true;
    }
}
