/*
 * createSegment ignores every argument and returns a plain ReplaySegment, never a CreatedSegment.
 */
package io.sentry.android.replay.capture;

import io.sentry.SentryOptions;
import io.sentry.SentryReplayEvent.ReplayType;
import io.sentry.b0_2;
import io.sentry.protocol.SentryId;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/** Stand-in for sentry-android-replay's CaptureStrategy: createSegment builds no segment here. */
public final class CaptureStrategy {
    public static ReplaySegment createSegment(b0_2 scopes, SentryOptions options, long duration, Date start, SentryId replayId, int segmentId,
            int height, int width, ReplayType type, io.sentry.android.replay.ReplayCache cache, int frameRate, String screenAtStart,
            List breadcrumbs, LinkedList events) {
        return new ReplaySegment();
    }
}
