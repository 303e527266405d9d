package com.google.android.gms.tasks;

/** Stand-in for the Play services TaskCompletionSource (com.google.android.gms.tasks): task is the task it completes. */
public final class TaskCompletionSource {
    public final CompletableTask task = new CompletableTask();
}
