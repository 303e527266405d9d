package com.google.android.gms.internal.measurement;

import app.AssetFetchTask;

/** Stand-in for the measurement interpreter's evaluator: c evaluates a value in a scope. */
public class Evaluator {
    public ScriptValue c(AssetFetchTask scope, ScriptValue value) {
        return value;
    }
}
