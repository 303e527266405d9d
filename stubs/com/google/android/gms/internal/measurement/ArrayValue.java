package com.google.android.gms.internal.measurement;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Stand-in for the measurement interpreter's array value: indexes iterates the set indexes, has tells
 * whether an index is set.
 */
public class ArrayValue implements ScriptValue {
    private final TreeMap<Integer, ScriptValue> values = new TreeMap<>();

    public Iterator indexes() {
        return values.keySet().iterator();
    }

    public int length() {
        return values.isEmpty() ? 0 : values.lastKey() + 1;
    }

    public ScriptValue get(int index) {
        return values.get(index);
    }

    public void set(int index, ScriptValue value) {
        values.put(index, value);
    }

    public boolean has(int index) {
        return values.containsKey(index);
    }

    @Override
    public Boolean booleanValue() {
        return Boolean.TRUE;
    }
}
