package c4;

import android.app.Activity;

import f3.r_2;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Stand-in for Play In-App Update's AppUpdateManager under its short name: a() is getAppUpdateInfo,
 * which always reports (and logs) no update available (1); b(..) is startUpdateFlow, which fails.
 */
public final class f_2 {
    public r_2 a() {
        SentryLogcatAdapter.i("AppUpdateManager", "getAppUpdateInfo: no update available");
        r_2 task = new r_2();
        task.setResult(new a_2(1, null));
        return task;
    }

    public r_2 b(a_2 info, Activity activity, l_2 options) {
        r_2 task = new r_2();
        task.setException(new IllegalStateException("no update available"));
        return task;
    }
}
