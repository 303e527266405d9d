package io.sentry.android.replay.capture;

import io.sentry.SentryReplayEvent;
import io.sentry.f2_2;

/** Stand-in for sentry-android-replay's ReplaySegment.Created: the replay event and its recording. */
public class CreatedSegment extends ReplaySegment {
    public SentryReplayEvent replay;
    public f2_2 recording;
}
