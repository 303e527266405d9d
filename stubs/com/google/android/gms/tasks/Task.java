package com.google.android.gms.tasks;

/**
 * Stand-in for the Play services Task (com.google.android.gms.tasks.Task).
 */
public abstract class Task {
    public abstract boolean isSuccessful();

    public abstract Exception getException();

    public abstract Object getResult();
}
