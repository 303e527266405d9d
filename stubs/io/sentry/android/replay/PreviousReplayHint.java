package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's PreviousReplayHint. */
public class PreviousReplayHint {
}
