package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.CompletableTask;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Stand-in for Play In-App Update's AppUpdateManager: getAppUpdateInfo always reports (and logs)
 * no update available (1); startUpdateFlow fails.
 */
public final class AppUpdateManager {
    public CompletableTask getAppUpdateInfo() {
        SentryLogcatAdapter.i("AppUpdateManager", "getAppUpdateInfo: no update available");
        CompletableTask task = new CompletableTask();
        // Always reports availability 1 with no intent, where Play In-App Update asks the Play
        // Store.
        task.setResult(new AppUpdateInfo(1, null));
        return task;
    }

    public CompletableTask startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options) {
        CompletableTask task = new CompletableTask();
        task.setException(new IllegalStateException("no update available"));
        return task;
    }
}
