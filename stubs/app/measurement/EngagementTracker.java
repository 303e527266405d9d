package app.measurement;

/** Stand-in for the measurement library's engagement tracker: its host runtime and the worker-thread check. */
public class EngagementTracker {
    public Object host;

    public void checkOnWorkerThread() {
    }
}
