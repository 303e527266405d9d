package report;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import app.report.DiagnosticsHelper;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONObject;

/** Startup timing: mark logs a point with the time since the process started; send leaves a breadcrumb. */
public final class StartupTrace {
    private StartupTrace() {}

    public static void mark(String point) {
        SentryLogcatAdapter.d("StartupTrace", point + " +" + (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) + "ms");
    }

    public static void send(Context context, String point, int count, JSONObject metadata) {
        DiagnosticsHelper.addBreadcrumbIfEnabled(point + " count=" + count + (metadata != null ? " " + metadata : ""),
                "startup", SentryLevel.INFO);
    }
}
