package com.google.android.gms.internal.measurement;

/** A value with a flag; UnifiedXrayManager.parseServersJson gives the servers array and the server-test flag. */
public final class FlaggedValue {
    public final Object b;
    public final boolean a;

    public FlaggedValue(Object b, boolean a) {
        this.b = b;
        this.a = a;
    }
}
