package io.sentry.android.replay;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.View;

/** Stand-in for sentry-android-replay's PixelCopy result listener (R8 name). */
public class r_2 implements PixelCopy.OnPixelCopyFinishedListener {
    public r_2(ScreenshotRecorder recorder, Bitmap bitmap, View root) {
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
    }
}
