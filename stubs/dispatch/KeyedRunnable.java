package dispatch;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Firebase Messaging's token request body (kind 2 of a merged runnable). Firebase is
 * not rebuilt, so the request completes with no token.
 */
public final class KeyedRunnable implements Runnable {
    public final FirebaseMessaging messaging;
    public final int kind;
    public final TaskCompletionSource source;

    public KeyedRunnable(FirebaseMessaging messaging, int kind, TaskCompletionSource source) {
        this.messaging = messaging;
        this.kind = kind;
        this.source = source;
    }

    @Override
    public void run() {
        source.task.setResult(null);
    }
}
