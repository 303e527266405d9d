/*
 * Both methods are empty, and both fields start null.
 */
package io.sentry.android.replay;

import android.graphics.Bitmap;
import io.sentry.SentryOptions;
import io.sentry.b0_2;

/** Stand-in for sentry-android-replay's ReplayIntegration (not served). */
public class ReplayIntegration {
    public SentryOptions options;
    public b0_2 scopes;

    public void cleanupReplays(String replayId) {
    }

    public void onScreenshotRecorded(Bitmap frame) {
    }
}
