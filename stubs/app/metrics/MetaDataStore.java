package app.metrics;

import java.util.Map;

/** Stand-in for Firebase Crashlytics' MetaDataStore (writeKeyData). */
public class MetaDataStore {
    public void writeKeyData(String sessionId, Map keys, boolean internal) {
    }
}
