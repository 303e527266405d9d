package app.tasks;

import io.sentry.android.core.SentryLogcatAdapter;
import listeners.OnFailureListener;

/** Failure listeners of the Play update tasks: 9 the update flow, 10 the update check. */
public final class UpdateFailureListener implements OnFailureListener {
    public final int kind;

    public UpdateFailureListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFailure(Exception e) {
        if (kind == 9) {
            SentryLogcatAdapter.w("MainActivity", "startUpdateFlow failed", e);
        } else {
            SentryLogcatAdapter.w("MainActivity", "checkForAppUpdate failed", e);
        }
    }
}
