package io.sentry.android.core;

import io.sentry.SentryOptions;

/** Stand-in for sentry-android-core's 7.x PhoneStateBreadcrumbsIntegration (not on the class path); registered is set once register has run; lock guards it. */
public class PhoneStateBreadcrumbsIntegration {
    public boolean registered;
    public final Object lock = new Object();

    public void register(SentryOptions options) {
        registered = true;
    }
}
