package playtasks;

/** Stand-in for Play Core's TaskCompletionSource: task is the task it completes. */
public final class TaskCompletionSource {
    public final TaskImpl task = new TaskImpl();
}
