package com.google.android.gms.internal.measurement;

/** Stand-in for a value of the measurement library's script interpreter under its short name: f is its boolean value. */
public interface n_2 {
    Boolean f();
}
