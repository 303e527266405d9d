package androidx.emoji2.text;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Locale;

/**
 * Stand-in for a merged library class with two roles: Firebase Messaging's RemoteMessage.Notification
 * (built from NotificationParams; k is the body) and the Play Core logger (built from a tag; k is the
 * tag, f logs a formatted line, h formats one).
 */
public final class q_2 {
    public final String k;

    public q_2(p4.c_2 params) {
        k = params.getString("gcm.n.body");
    }

    public q_2(String tag) {
        k = tag;
    }

    public void f(String format, Object... args) {
        if (Log.isLoggable("PlayCore", Log.INFO)) {
            SentryLogcatAdapter.i("PlayCore", h(k, format, args));
        }
    }

    public static String h(String tag, String format, Object[] args) {
        return tag + " : " + String.format(Locale.US, format, args);
    }
}
