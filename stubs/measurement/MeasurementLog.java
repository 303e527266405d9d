package measurement;

/** Stand-in for GMS measurement's log: warnLog and errorLog channels, formatArg wraps an argument. */
public final class MeasurementLog {
    public final LogChannel warnLog = new LogChannel(5);
    public final LogChannel errorLog = new LogChannel(6);

    public static Object formatArg(Object value) {
        return value;
    }
}
