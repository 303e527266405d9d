package app.measurement;

import android.content.Context;

import clock.Clock;

/** Stand-in for the measurement library's runtime holder: its services as fields and two null checks. */
public class MeasurementRuntime {
    public Context context;
    public Scheduler scheduler;
    public Logger logger;
    public MeasurementConfig config;
    public Clock clock;
    public ActivityTracker activityTracker;

    public static void checkNotNull(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public static void checkAvailable(Object component) {
        checkNotNull(component);
    }
}
