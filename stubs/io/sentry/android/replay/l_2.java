package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's PreviousReplayHint (R8 name). */
public class l_2 {
}
