package io.sentry.android.replay;

import android.graphics.Bitmap;
import android.view.View;
import app.threading.HandlerHolder;
import io.sentry.SentryOptions;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/** Stand-in for sentry-android-replay's ScreenshotRecorder (not served), with the R8 member names the code reads. */
public class ScreenshotRecorder {
    public ScreenshotRecorderConfig j;
    public SentryOptions k;
    public HandlerHolder l;
    public ReplayIntegration m;
    public WeakReference<View> o;
    public final AtomicBoolean t = new AtomicBoolean();
    public final AtomicBoolean u = new AtomicBoolean();
    public Bitmap v;
}
