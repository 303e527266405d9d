package tasks;

import com.google.android.gms.tasks.CompletableTask;

/** Stand-in for the Play services TaskCompletionSource (com.google.android.gms.tasks): task is the task it completes. */
public final class TaskSource {
    public final CompletableTask task = new CompletableTask();
}
