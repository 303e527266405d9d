package com.google.android.gms.internal.measurement;

/** Stand-in for a value of the measurement library's script interpreter: f is its boolean value. */
public interface ScriptValue {
    Boolean f();
}
