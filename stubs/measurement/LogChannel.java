package measurement;

import android.util.Log;

import java.util.Arrays;

/** Stand-in for a GMS measurement log channel at one level: log(message, args) writes to the log. */
public final class LogChannel {
    public final int level;

    public LogChannel(int level) {
        this.level = level;
    }

    public void log(String message, Object... args) {
        Log.println(level, "FA", message + " " + Arrays.toString(args));
    }
}
