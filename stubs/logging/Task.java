package logging;

/** Stand-in for OkHttp's concurrent Task as logged by its TaskLogger: its name. */
public class Task {
    public String name;
}
