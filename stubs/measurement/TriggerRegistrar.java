package measurement;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for GMS measurement's trigger URI registrar (its state and steps; the steps do nothing here). */
public final class TriggerRegistrar {
    public Object service;
    public boolean registrationInProgress;
    public boolean backgroundRestricted;
    public int retryDelaySeconds = 1;
    public RetryTask retryTask;
    private final List<TriggerUri> pending = new ArrayList<>();

    public void checkOnWorkerThread() {
    }

    public List<TriggerUri> pendingTriggers() {
        return pending;
    }

    public void processNextTrigger() {
    }
}
