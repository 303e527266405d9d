package com.google.android.gms.internal.measurement;

/** Stand-in for a value of the measurement library's script interpreter, with its boolean value. */
public interface ScriptValue {
    Boolean booleanValue();
}
