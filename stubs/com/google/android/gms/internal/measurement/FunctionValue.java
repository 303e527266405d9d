package com.google.android.gms.internal.measurement;

/** Stand-in for the measurement interpreter's function value (a callable). */
public abstract class FunctionValue extends CallableValue {
}
