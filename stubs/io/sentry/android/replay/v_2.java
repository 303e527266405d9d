package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's ScreenshotRecorderConfig (R8 name): a = width, b = height, e = frame rate. */
public class v_2 {
    public final int a;
    public final int b;
    public final int e;

    public v_2(int width, int height, float scaleX, float scaleY, int frameRate, int bitRate) {
        this.a = width;
        this.b = height;
        this.e = frameRate;
    }
}
