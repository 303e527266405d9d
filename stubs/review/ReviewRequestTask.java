package review;

import playtasks.TaskCompletionSource;

/**
 * Stand-in for Play In-App Review's request-review-flow call. The review service is not rebuilt: the
 * request completes with no review info, so nothing is shown.
 */
public final class ReviewRequestTask implements Runnable {
    public final ReviewClient client;
    public final TaskCompletionSource source;

    public ReviewRequestTask(ReviewClient client, TaskCompletionSource source, TaskCompletionSource result) {
        this.client = client;
        this.source = source;
    }

    @Override
    public void run() {
        source.task.setResult(null);
    }
}
