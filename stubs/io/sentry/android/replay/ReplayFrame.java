package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's ReplayFrame, with its timestamp. */
public class ReplayFrame {
    public long timestamp;
}
