package measurement;

/** Stand-in for a GMS measurement flag: get(..) returns its value. */
public final class MeasurementFlag {
    private final Object value;

    public MeasurementFlag(Object value) {
        this.value = value;
    }

    public Object get(Object unused) {
        return value;
    }
}
