package com.google.android.gms.tasks;

/** Stand-in for the Play services SuccessContinuation (com.google.android.gms.tasks): j is then. */
public interface SuccessContinuation {
    Task j(Object result);
}
