package io.sentry.android.core;

import io.sentry.SentryOptions;

/** Stand-in for sentry-android-core's SentryAndroidOptions (not on the class path). */
public class SentryAndroidOptions extends SentryOptions {
}
