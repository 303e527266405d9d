package io.sentry.android.core.internal.util;

import android.view.Choreographer;

/** Stand-in for sentry-android-core's SentryFrameMetricsCollector, with its Choreographer. */
public class SentryFrameMetricsCollector {
    public Choreographer choreographer;
}
