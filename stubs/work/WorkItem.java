package work;

/** Stand-in for Firebase common's scheduled work item; future holds its ResultFuture. */
public class WorkItem {
    public Object future;
}
