package com.google.android.gms.internal.measurement;

import app.AssetFetchTask;

/** Stand-in for the measurement interpreter's evaluator under its short name: c evaluates a value in a scope. */
public class t_2 {
    public n_2 c(AssetFetchTask scope, n_2 value) {
        return value;
    }
}
