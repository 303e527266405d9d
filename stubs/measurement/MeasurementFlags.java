package measurement;

/** Stand-in for GMS measurement's flag list (the two flags the trigger registrar reads). */
public final class MeasurementFlags {
    public static final MeasurementFlag CLASSIFY_TRIGGER_ERRORS = new MeasurementFlag(Boolean.TRUE);
    public static final MeasurementFlag MAX_RETRY_DELAY = new MeasurementFlag(8);

    private MeasurementFlags() {}
}
