package io.sentry.android.replay;

import android.graphics.Bitmap;
import io.sentry.SentryOptions;
import io.sentry.b0_2;

/** Stand-in for sentry-android-replay's ReplayIntegration (not served): B = finish the previous replay, C = frame captured. */
public class ReplayIntegration {
    public SentryOptions options;
    public b0_2 scopes;

    public void B(String replayId) {
    }

    public void C(Bitmap frame) {
    }
}
