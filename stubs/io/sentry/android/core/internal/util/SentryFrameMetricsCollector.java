package io.sentry.android.core.internal.util;

import android.view.Choreographer;

/** Stand-in for sentry-android-core's SentryFrameMetricsCollector; s = its Choreographer. */
public class SentryFrameMetricsCollector {
    public Choreographer s;
}
