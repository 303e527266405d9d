package com.google.android.gms.internal.measurement;

import app.AssetFetchTask;

/** Stand-in for the measurement interpreter's evaluator, which evaluates a value in a scope. */
public class Evaluator {
    public ScriptValue evaluate(AssetFetchTask scope, ScriptValue value) {
        return value;
    }
}
