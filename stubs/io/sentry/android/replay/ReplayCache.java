package io.sentry.android.replay;

import io.sentry.SentryOptions;
import io.sentry.protocol.SentryId;
import java.io.File;
import java.util.ArrayList;

/** Stand-in for sentry-android-replay's ReplayCache: q = frames, e() = replay folder. */
public class ReplayCache {
    public final ArrayList q = new ArrayList();

    public ReplayCache(SentryOptions options, SentryId replayId, ScreenshotRecorderConfig config) {
    }

    public File e() {
        return null;
    }
}
