package app.measurement;

/** Stand-in for the measurement library's core as held by its consent component: config, logger, init check. */
public class MeasurementCore {
    public MeasurementConfig config;
    public MeasurementLogger logger;

    public static void checkInitialized(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }
}
