package com.google.android.gms.internal.measurement;

/** Stand-in for the measurement interpreter's function value under its short name (a callable). */
public abstract class h_2 extends CallableValue {
}
