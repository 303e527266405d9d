package events;

import bridge.CallbackBridge;

/** Stand-in for a library event source that listeners register with. */
public interface EventSource {
    void addListener(CallbackBridge listener);
}
