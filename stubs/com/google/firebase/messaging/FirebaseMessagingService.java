package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Messaging's FirebaseMessagingService, which is not rebuilt: no message or
 * token ever arrives. d(token) is onNewToken, c(message) onMessageReceived; both do nothing here.
 */
public class FirebaseMessagingService extends Service {
    public void d(String token) {
    }

    public void c(x5.RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
