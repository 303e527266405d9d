package io.sentry.android.replay.capture;

/** Stand-in for sentry-android-replay's CaptureStrategy.ReplaySegment. */
public class ReplaySegment {
}
