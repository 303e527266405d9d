package app.measurement;

import java.util.ArrayDeque;

import stats.Stats;

/** Stand-in for the measurement library's service that sends trigger-URI notifications to apps. */
public class MeasurementService {
    public MeasurementRuntime runtime;
    public final ArrayDeque pendingTriggerPackages = new ArrayDeque();
    public long lastTriggerNotificationTime;

    public Scheduler getTaskRunner() {
        return runtime.scheduler;
    }

    public Stats getStats() {
        return null;
    }

    public Logger getLogger() {
        return runtime.logger;
    }

    public void scheduleNextTrigger() {
    }
}
