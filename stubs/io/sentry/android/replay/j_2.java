package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's ReplayFrame (R8 name); b = timestamp. */
public class j_2 {
    public long b;
}
