package io.sentry.android.replay.capture;

/** Stand-in for sentry-android-replay's CaptureStrategy.ReplaySegment (R8 name). */
public class l_2 {
}
