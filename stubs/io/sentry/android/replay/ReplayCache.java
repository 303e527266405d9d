package io.sentry.android.replay;

import io.sentry.SentryOptions;
import io.sentry.protocol.SentryId;
import java.io.File;
import java.util.ArrayList;

/** Stand-in for sentry-android-replay's ReplayCache: its frames and its replay folder. */
public class ReplayCache {
    public final ArrayList frames = new ArrayList();

    public ReplayCache(SentryOptions options, SentryId replayId, ScreenshotRecorderConfig config) {
    }

    public File getReplayCacheDir() {
        return null;
    }
}
