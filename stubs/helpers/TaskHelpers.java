package helpers;

import playtasks.TaskImpl;

/** Stand-in for Play Core's task helpers: failedTask returns a task already failed with e. */
public final class TaskHelpers {
    private TaskHelpers() {}

    public static TaskImpl failedTask(Exception e) {
        TaskImpl task = new TaskImpl();
        task.setException(e);
        return task;
    }
}
