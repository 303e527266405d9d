package util;

import io.sentry.android.core.b0_2;
import java.io.Closeable;
import java.io.IOException;

/** Stand-in for Firebase Crashlytics' CommonUtils.closeOrLog. */
public final class IoUtils {
    public static void closeQuietly(Closeable closeable, String message) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            b0_2.e("FirebaseCrashlytics", message, e);
        }
    }
}
