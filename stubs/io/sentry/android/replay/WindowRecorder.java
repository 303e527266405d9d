package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's WindowRecorder, with its ScreenshotRecorder. */
public class WindowRecorder {
    public ScreenshotRecorder screenshotRecorder;
}
