package io.sentry.android.core.internal.util;

import android.view.Choreographer;

/** Stand-in for sentry-android-core's SentryFrameMetricsCollector (R8 name); s = its Choreographer. */
public class l_2 {
    public Choreographer s;
}
