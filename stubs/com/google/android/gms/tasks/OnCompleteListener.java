package com.google.android.gms.tasks;

/** Stand-in for the Play services OnCompleteListener (com.google.android.gms.tasks). */
public interface OnCompleteListener {
    void onComplete(Task task);
}
