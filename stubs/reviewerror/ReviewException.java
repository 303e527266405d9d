package reviewerror;

import com.google.android.gms.common.api.Status;

/** Stand-in for Play In-App Review's ReviewException: a failure carrying a status. */
public final class ReviewException extends Exception {
    public final Status status;

    public ReviewException(Status status) {
        super(status.statusMessage);
        this.status = status;
    }
}
