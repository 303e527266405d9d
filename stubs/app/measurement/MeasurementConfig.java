package app.measurement;

/** Stand-in for the measurement library's config: whether a flag is on for an app id. */
public class MeasurementConfig {
    public boolean isEnabled(String appId, Object flag) {
        return false;
    }
}
