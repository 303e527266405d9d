package com.google.android.gms.internal.measurement;

import java.util.List;

import app.AssetFetchTask;

/** Stand-in for the measurement interpreter's callable: a calls it with arguments in a scope. */
public abstract class CallableValue implements ScriptValue {
    public abstract ScriptValue a(AssetFetchTask scope, List arguments);

    @Override
    public Boolean f() {
        return Boolean.TRUE;
    }
}
