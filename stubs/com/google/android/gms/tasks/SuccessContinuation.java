package com.google.android.gms.tasks;

/** Stand-in for the Play services SuccessContinuation (com.google.android.gms.tasks). */
public interface SuccessContinuation {
    Task then(Object result);
}
