/*
 * scaleX, scaleY and bitRate are taken but dropped.
 */
package io.sentry.android.replay;

/** Stand-in for sentry-android-replay's ScreenshotRecorderConfig. */
public class ScreenshotRecorderConfig {
    public final int recordingWidth;
    public final int recordingHeight;
    public final int frameRate;

    public ScreenshotRecorderConfig(int width, int height, float scaleX, float scaleY, int frameRate, int bitRate) {
        this.recordingWidth = width;
        this.recordingHeight = height;
        this.frameRate = frameRate;
    }
}
