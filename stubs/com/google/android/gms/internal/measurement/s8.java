package com.google.android.gms.internal.measurement;

/** Stand-in for a measurement flag class; a() only loads its flags. */
public final class s8 {
    private s8() {}

    public static void a() {
    }
}
