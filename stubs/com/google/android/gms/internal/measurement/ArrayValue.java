package com.google.android.gms.internal.measurement;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Stand-in for the measurement interpreter's array value: o iterates the set
 * indexes, p is the length, q gets, r sets, s tells whether an index is set.
 */
public class ArrayValue implements ScriptValue {
    private final TreeMap<Integer, ScriptValue> values = new TreeMap<>();

    public Iterator o() {
        return values.keySet().iterator();
    }

    public int p() {
        return values.isEmpty() ? 0 : values.lastKey() + 1;
    }

    public ScriptValue q(int index) {
        return values.get(index);
    }

    public void r(int index, ScriptValue value) {
        values.put(index, value);
    }

    public boolean s(int index) {
        return values.containsKey(index);
    }

    @Override
    public Boolean f() {
        return Boolean.TRUE;
    }
}
