package app.review;

import android.content.Context;

import review.ReviewClient;

/** Stand-in for Play In-App Review's ReviewManager as built for a context (ReviewManagerFactory.create). */
public final class PlayReviewClient extends ReviewClient {
    public PlayReviewClient(Context context) {
        super(context);
    }
}
