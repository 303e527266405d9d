package io.sentry.android.core.performance;

/** Stand-in for sentry-android-core's TimeSpan; stop() stops it. */
public class TimeSpan {
    public void stop() {
    }
}
