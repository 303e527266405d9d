package io.sentry.android.core;

import io.sentry.p0_2;

/** Stand-in for sentry-android-core's ActivityLifecycleIntegration (not on the class path); only the static lambda body the merged runnable calls. */
public class ActivityLifecycleIntegration {
    public static void e(p0_2 first, p0_2 second) {
    }
}
