package bridge;

import android.os.Bundle;

import analytics.AnalyticsEventReceiver;

/** Stand-in for a merged library object (kind, target): a provider (get) and an analytics event listener. */
public final class SharedBridge implements AnalyticsEventReceiver {
    public final int kind;
    public final Object target;

    public SharedBridge(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public Object get() {
        return target;
    }

    @Override
    public void onEvent(String name, Bundle params) {
    }
}
