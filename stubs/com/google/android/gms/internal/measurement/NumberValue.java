package com.google.android.gms.internal.measurement;

/** Stand-in for the measurement interpreter's number value. */
public class NumberValue implements ScriptValue {
    public final Double value;

    public NumberValue(Double value) {
        this.value = value;
    }

    @Override
    public Boolean booleanValue() {
        return value != null && value != 0 && !value.isNaN();
    }
}
