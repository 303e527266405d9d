package app.measurement;

/** Stand-in for the measurement library's engagement timer: its tracker and recording elapsed time. */
public class EngagementTimer {
    public Object tracker;

    public void record(long elapsedRealtime, boolean force, boolean last) {
    }
}
