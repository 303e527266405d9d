package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's ReplayFrame; b = timestamp. */
public class ReplayFrame {
    public long b;
}
