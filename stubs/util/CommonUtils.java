package util;

import io.sentry.android.core.SentryLogcatAdapter;
import java.io.Closeable;
import java.io.IOException;

/** Stand-in for Firebase Crashlytics' CommonUtils.closeOrLog. */
public final class CommonUtils {
    public static void closeOrLog(Closeable closeable, String message) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            SentryLogcatAdapter.e("FirebaseCrashlytics", message, e);
        }
    }
}
