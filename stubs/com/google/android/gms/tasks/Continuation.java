package com.google.android.gms.tasks;

/** Stand-in for the Play services Continuation (com.google.android.gms.tasks). */
public interface Continuation {
    Object then(Task task) throws Exception;
}
