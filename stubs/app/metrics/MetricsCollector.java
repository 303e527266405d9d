package app.metrics;

import java.util.Map;

/** Stand-in for Firebase Crashlytics' MetaDataStore.writeKeyData. */
public class MetricsCollector {
    public void record(String sessionId, Map keys, boolean internal) {
    }
}
