package analytics;

import android.os.Bundle;

/** Stand-in for Crashlytics' analytics event receiver. */
public interface AnalyticsEventReceiver {
    void onEvent(String name, Bundle params);
}
