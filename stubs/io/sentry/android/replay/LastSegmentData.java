/*
 * Holds a replay segment's fields, without the value equality of Sentry's Kotlin data class.
 */
package io.sentry.android.replay;

import io.sentry.SentryReplayEvent.ReplayType;
import java.util.Date;
import java.util.List;

/** Stand-in for sentry-android-replay's LastSegmentData. */
public class LastSegmentData {
    public final ScreenshotRecorderConfig recorderConfig;
    public final ReplayCache cache;
    public final Date timestamp;
    public final int id;
    public final long duration;
    public final ReplayType replayType;
    public final String screenAtStart;
    public final List events;

    public LastSegmentData(ScreenshotRecorderConfig recorderConfig, ReplayCache cache, Date timestamp, int id, long duration, ReplayType replayType, String screenAtStart, List events) {
        this.recorderConfig = recorderConfig;
        this.cache = cache;
        this.timestamp = timestamp;
        this.id = id;
        this.duration = duration;
        this.replayType = replayType;
        this.screenAtStart = screenAtStart;
        this.events = events;
    }
}
