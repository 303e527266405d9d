package com.google.android.gms.internal.measurement;

/** A value with a flag; UnifiedXrayManager.parseServersJson gives the servers array and the server-test flag. */
public final class p4_2 {
    public final Object b;
    public final boolean a;

    public p4_2(Object b, boolean a) {
        this.b = b;
        this.a = a;
    }
}
