package c4;

import android.app.Activity;

import f3.CompletableTask;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Stand-in for Play In-App Update's AppUpdateManager: a() is getAppUpdateInfo,
 * which always reports (and logs) no update available (1); b(..) is startUpdateFlow, which fails.
 */
public final class AppUpdateManager {
    public CompletableTask a() {
        SentryLogcatAdapter.i("AppUpdateManager", "getAppUpdateInfo: no update available");
        CompletableTask task = new CompletableTask();
        task.setResult(new AppUpdateInfo(1, null));
        return task;
    }

    public CompletableTask b(AppUpdateInfo info, Activity activity, AppUpdateOptions options) {
        CompletableTask task = new CompletableTask();
        task.setException(new IllegalStateException("no update available"));
        return task;
    }
}
