package x5;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import java.util.Map;

/**
 * Stand-in for Firebase Messaging's RemoteMessage: j is the raw bundle, b() the
 * data payload (the bundle's string entries), l the cached notification part.
 */
public final class RemoteMessage {
    public final Bundle j;
    public androidx.emoji2.text.q_2 l;

    public RemoteMessage(Bundle bundle) {
        j = bundle;
    }

    public Map b() {
        ArrayMap<String, String> data = new ArrayMap<>();
        for (String key : j.keySet()) {
            Object value = j.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
