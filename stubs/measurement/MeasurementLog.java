package measurement;

import android.util.Log;

/** Stand-in for GMS measurement's log: warnLog and errorLog channels, formatArg wraps an argument. */
public final class MeasurementLog {
    public final LogChannel warnLog = new LogChannel(Log.WARN);
    public final LogChannel errorLog = new LogChannel(Log.ERROR);

    public static Object formatArg(Object value) {
        return value;
    }
}
