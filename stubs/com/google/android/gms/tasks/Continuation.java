package com.google.android.gms.tasks;

/** Stand-in for the Play services Continuation (com.google.android.gms.tasks): c is then. */
public interface Continuation {
    Object c(Task task) throws Exception;
}
