package review;

import playtasks.TaskSource;

/**
 * Stand-in for Play In-App Review's request-review-flow call. The review service is not rebuilt: the
 * request completes with no review info, so nothing is shown.
 */
public final class ReviewRequestTask implements Runnable {
    public final ReviewClient client;
    public final TaskSource source;

    public ReviewRequestTask(ReviewClient client, TaskSource source, TaskSource result) {
        this.client = client;
        this.source = source;
    }

    @Override
    public void run() {
        source.task.setResult(null);
    }
}
