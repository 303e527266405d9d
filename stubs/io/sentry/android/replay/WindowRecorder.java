package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's WindowRecorder; o = its ScreenshotRecorder. */
public class WindowRecorder {
    public ScreenshotRecorder o;
}
