/*
 * Empty bodies: the arguments and the copy result are ignored.
 */
package io.sentry.android.replay;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.View;

/** Stand-in for sentry-android-replay's PixelCopy result listener. */
public class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public PixelCopyListener(ScreenshotRecorder recorder, Bitmap bitmap, View root) {
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
    }
}
