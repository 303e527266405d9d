package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's WindowRecorder (R8 name); o = its ScreenshotRecorder. */
public class a0_2 {
    public ScreenshotRecorder o;
}
