/*
 * Logs the outcome of the Play review flow task: a debug line on success, or a warning carrying
 * the task's exception on failure. bridge, kind and reviewManager are stored, but onComplete reads
 * only the task.
 */
package app.tasks;

import app.vbox.GenericWrapper;
import app.vbox.WebAppBridge;

import io.sentry.android.core.SentryLogcatAdapter;

import playtasks.Task;
import playtasks.OnCompleteListener;

/** Kind 12: logs the outcome of the Play review request started by the bridge. */
public final class ReviewCallback implements OnCompleteListener {
    public final WebAppBridge bridge;
    public final int kind;
    public final GenericWrapper reviewManager;

    public ReviewCallback(WebAppBridge bridge, int kind, GenericWrapper reviewManager) {
        this.bridge = bridge;
        this.kind = kind;
        this.reviewManager = reviewManager;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            SentryLogcatAdapter.d("MainActivity", "requestPlayStoreReview: review flow completed");
        } else {
            SentryLogcatAdapter.w("MainActivity", "requestPlayStoreReview failed", task.getException());
        }
    }
}
