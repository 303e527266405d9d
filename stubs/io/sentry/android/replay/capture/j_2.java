package io.sentry.android.replay.capture;

import io.sentry.SentryReplayEvent;
import io.sentry.f2_2;

/** Stand-in for sentry-android-replay's ReplaySegment.Created (R8 name): a = replay event, b = recording. */
public class j_2 extends ReplaySegment {
    public SentryReplayEvent a;
    public f2_2 b;
}
