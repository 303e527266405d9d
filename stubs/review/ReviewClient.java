package review;

import android.content.Context;

import androidx.emoji2.text.q_2;

import reviewservice.ServiceConnector;

/**
 * Stand-in for Play In-App Review's service client (com.google.android.play:review): packageName of the
 * app, connector to the review service (always present here), logger for its log lines.
 */
public class ReviewClient {
    public static final q_2 logger = new q_2("ReviewService");

    public final String packageName;
    public final ServiceConnector connector;

    public ReviewClient(Context context) {
        packageName = context.getPackageName();
        connector = new ServiceConnector();
    }
}
