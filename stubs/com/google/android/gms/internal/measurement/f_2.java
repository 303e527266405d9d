package com.google.android.gms.internal.measurement;

/** Stand-in for the measurement interpreter's failure value under its short name. */
public class f_2 implements ScriptValue {
    @Override
    public Boolean f() {
        return Boolean.FALSE;
    }
}
