package measurement;

/** Stand-in for GMS measurement's config: isEnabled reads a flag's value. */
public final class MeasurementConfig {
    public boolean isEnabled(String appId, MeasurementFlag flag) {
        return Boolean.TRUE.equals(flag.get(null));
    }
}
