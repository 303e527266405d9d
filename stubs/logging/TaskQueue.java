package logging;

/** Stand-in for OkHttp's concurrent TaskQueue as logged by its TaskLogger: its name. */
public class TaskQueue {
    public String name;
}
