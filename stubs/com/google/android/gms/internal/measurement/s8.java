package com.google.android.gms.internal.measurement;

/** Stand-in for an R8 measurement flag class; a() only loads its flags. */
public final class s8 {
    private s8() {}

    public static void a() {
    }
}
