package com.google.android.gms.internal.measurement;

import java.util.List;

import app.InterpreterScope;

/** Stand-in for the measurement interpreter's callable, called with arguments in a scope. */
public abstract class CallableValue implements ScriptValue {
    public abstract ScriptValue call(InterpreterScope scope, List arguments);

    @Override
    public Boolean booleanValue() {
        return Boolean.TRUE;
    }
}
