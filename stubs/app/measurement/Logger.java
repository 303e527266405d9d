package app.measurement;

/** Stand-in for the measurement library's logger with its verbose and warning channels. */
public class Logger {
    public final LogLevel verbose = new LogLevel();
    public final LogLevel warning = new LogLevel();
}
