/*
 * Logs Firebase Cloud Messaging events: each refreshed registration token and, for each incoming
 * message, its sender, any data payload and a notification field when a notification object exists
 * or can be built from the raw bundle.
 */
package app.vbox;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public final void onNewToken(String token) {
        // The full token is written at debug level.
        io.sentry.android.core.SentryLogcatAdapter.d("FCM", "Refreshed token: " + token);
    }

    @Override
    public final void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        io.sentry.android.core.SentryLogcatAdapter.d("FCM", "From: " + remoteMessage.bundle.getString("from"));
        // An empty data map is skipped, so only non-empty payloads are logged.
        if (remoteMessage.getData().size() > 0) {
            io.sentry.android.core.SentryLogcatAdapter.d("FCM", "Message data payload: " + remoteMessage.getData());
        }
        // The notification part is built from the raw bundle only when absent and the check
        // passes, then cached in notification.
        if (remoteMessage.notification == null && p4.c_2.isNotification(remoteMessage.bundle)) {
            remoteMessage.notification = new androidx.emoji2.text.q_2(new p4.c_2(remoteMessage.bundle));
        }
        if (remoteMessage.notification != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Message Notification Body: ");
            if (remoteMessage.notification == null && p4.c_2.isNotification(remoteMessage.bundle)) {
                remoteMessage.notification = new androidx.emoji2.text.q_2(new p4.c_2(remoteMessage.bundle));
            }
            // notification is non-null here because of the check that guards this block.
            sb.append(remoteMessage.notification.k);
            io.sentry.android.core.SentryLogcatAdapter.d("FCM", sb.toString());
        }
    }
}
