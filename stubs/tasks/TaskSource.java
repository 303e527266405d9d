package tasks;

import f3.r_2;

/** Stand-in for the Play services TaskCompletionSource (com.google.android.gms.tasks): task is the task it completes. */
public final class TaskSource {
    public final r_2 task = new r_2();
}
