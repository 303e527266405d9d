package io.sentry.android.replay;

import io.sentry.SentryReplayEvent.ReplayType;
import java.util.Date;
import java.util.List;

/** Stand-in for sentry-android-replay's LastSegmentData. */
public class LastSegmentData {
    public final ScreenshotRecorderConfig a;
    public final ReplayCache b;
    public final Date c;
    public final int d;
    public final long e;
    public final ReplayType f;
    public final String g;
    public final List h;

    public LastSegmentData(ScreenshotRecorderConfig a, ReplayCache b, Date c, int d, long e, ReplayType f, String g, List h) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
    }
}
