package com.google.android.gms.internal.measurement;

import app.AssetFetchTask;

/** Stand-in for the measurement interpreter's evaluator under its short name: c evaluates a value in a scope. */
public class t_2 {
    public ScriptValue c(AssetFetchTask scope, ScriptValue value) {
        return value;
    }
}
