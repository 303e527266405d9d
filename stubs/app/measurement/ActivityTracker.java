package app.measurement;

/** Stand-in for the measurement library's activity tracker: records elapsed time. */
public class ActivityTracker {
    public void recordElapsed(long elapsedRealtime) {
    }
}
