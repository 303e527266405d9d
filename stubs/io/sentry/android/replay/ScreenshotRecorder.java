/*
 * Fields only, with no capture logic; the two flags start false and the rest null.
 */
package io.sentry.android.replay;

import android.graphics.Bitmap;
import android.view.View;
import app.threading.MainLooperHandler;
import io.sentry.SentryOptions;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/** Stand-in for sentry-android-replay's ScreenshotRecorder (not served), with the members the code reads. */
public class ScreenshotRecorder {
    public ScreenshotRecorderConfig config;
    public SentryOptions options;
    public MainLooperHandler mainLooperHandler;
    public ReplayIntegration screenshotRecorderCallback;
    public WeakReference<View> rootView;
    public final AtomicBoolean contentChanged = new AtomicBoolean();
    public final AtomicBoolean isCapturing = new AtomicBoolean();
    public Bitmap lastScreenshot;
}
