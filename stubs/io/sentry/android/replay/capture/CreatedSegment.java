package io.sentry.android.replay.capture;

import io.sentry.SentryReplayEvent;
import io.sentry.f2_2;

/** Stand-in for sentry-android-replay's ReplaySegment.Created: a = replay event, b = recording. */
public class CreatedSegment extends ReplaySegment {
    public SentryReplayEvent a;
    public f2_2 b;
}
