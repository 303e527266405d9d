package app.vbox;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Only logs token refreshes and incoming messages under the "FCM" tag; nothing is stored or
 * forwarded.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public final void onNewToken(String s) {
        io.sentry.android.core.SentryLogcatAdapter.d("FCM", "Refreshed token: " + s);
    }

    @Override
    public final void onMessageReceived(x5.RemoteMessage remoteMessage) {
        io.sentry.android.core.SentryLogcatAdapter.d("FCM", "From: " + remoteMessage.j.getString("from"));
        if (remoteMessage.b().size() > 0) {
            io.sentry.android.core.SentryLogcatAdapter.d("FCM", "Message data payload: " + remoteMessage.b());
        }
        // The notification part is built from the raw bundle only when absent and the check
        // passes, then cached in l.
        if (remoteMessage.l == null && p4.c_2.p(remoteMessage.j)) {
            remoteMessage.l = new androidx.emoji2.text.q_2(new p4.c_2(remoteMessage.j));
        }
        if (remoteMessage.l != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Message Notification Body: ");
            if (remoteMessage.l == null && p4.c_2.p(remoteMessage.j)) {
                remoteMessage.l = new androidx.emoji2.text.q_2(new p4.c_2(remoteMessage.j));
            }
            sb.append(remoteMessage.l.k);
            io.sentry.android.core.SentryLogcatAdapter.d("FCM", sb.toString());
        }
    }
}
