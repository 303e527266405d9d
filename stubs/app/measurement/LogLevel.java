package app.measurement;

/** Stand-in for one channel (level) of the measurement library's logger. */
public class LogLevel {
    public void log(String message) {
    }

    public void logValue(Object value, String message) {
    }
}
