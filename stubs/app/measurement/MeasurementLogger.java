package app.measurement;

/** Stand-in for the measurement library's logger as seen by its consent component: the verbose channel. */
public class MeasurementLogger {
    public final LogLevel verbose = new LogLevel();
}
