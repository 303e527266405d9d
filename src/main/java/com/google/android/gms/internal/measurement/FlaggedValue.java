package com.google.android.gms.internal.measurement;

/** A value with a flag; UnifiedXrayManager.parseServersJson gives the servers array and the server-test flag. */
public final class FlaggedValue {
    public final Object value;
    public final boolean flag;

    public FlaggedValue(Object value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }
}
