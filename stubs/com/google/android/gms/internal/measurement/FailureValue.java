package com.google.android.gms.internal.measurement;

/** Stand-in for the measurement interpreter's failure value. */
public class FailureValue implements ScriptValue {
    @Override
    public Boolean booleanValue() {
        return Boolean.FALSE;
    }
}
