package logging;

/** Stand-in for OkHttp's concurrent Task as logged by its TaskLogger: the message (its name). */
public class LogRecord {
    public String message;
}
