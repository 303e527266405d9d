package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's ScreenshotRecorderConfig: a = width, b = height, e = frame rate. */
public class ScreenshotRecorderConfig {
    public final int a;
    public final int b;
    public final int e;

    public ScreenshotRecorderConfig(int width, int height, float scaleX, float scaleY, int frameRate, int bitRate) {
        this.a = width;
        this.b = height;
        this.e = frameRate;
    }
}
