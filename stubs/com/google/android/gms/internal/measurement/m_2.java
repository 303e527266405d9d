package com.google.android.gms.internal.measurement;

import java.util.List;

import app.AssetFetchTask;

/** Stand-in for the measurement interpreter's callable under its short name: a calls it with arguments in a scope. */
public abstract class m_2 implements ScriptValue {
    public abstract ScriptValue a(AssetFetchTask scope, List arguments);

    @Override
    public Boolean f() {
        return Boolean.TRUE;
    }
}
