package io.sentry.android.replay;

import io.sentry.SentryOptions;
import io.sentry.protocol.SentryId;
import java.io.File;
import java.util.ArrayList;

/** Stand-in for sentry-android-replay's ReplayCache (R8 name): q = frames, e() = replay folder. */
public class i_2 {
    public final ArrayList q = new ArrayList();

    public i_2(SentryOptions options, SentryId replayId, v_2 config) {
    }

    public File e() {
        return null;
    }
}
