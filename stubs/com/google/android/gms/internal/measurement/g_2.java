package com.google.android.gms.internal.measurement;

/** Stand-in for the measurement interpreter's number value under its short name. */
public class g_2 implements ScriptValue {
    public final Double value;

    public g_2(Double value) {
        this.value = value;
    }

    @Override
    public Boolean f() {
        return value != null && value != 0 && !value.isNaN();
    }
}
