package com.google.android.gms.internal.measurement;

import app.InterpreterScope;

/** Stand-in for the measurement interpreter's evaluator, which evaluates a value in a scope. */
public class Evaluator {
    public ScriptValue evaluate(InterpreterScope scope, ScriptValue value) {
        return value;
    }
}
