package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import java.util.Map;

/**
 * Stand-in for Firebase Messaging's RemoteMessage: bundle is the raw bundle, getData() the
 * data payload (the bundle's string entries), notification the cached notification part.
 */
public final class RemoteMessage {
    public final Bundle bundle;
    public androidx.emoji2.text.q_2 notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map getData() {
        ArrayMap<String, String> data = new ArrayMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
