package com.google.android.gms.internal.measurement;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Stand-in for the measurement interpreter's array value under its short name: o iterates the set
 * indexes, p is the length, q gets, r sets, s tells whether an index is set.
 */
public class d implements n_2 {
    private final TreeMap<Integer, n_2> values = new TreeMap<>();

    public Iterator o() {
        return values.keySet().iterator();
    }

    public int p() {
        return values.isEmpty() ? 0 : values.lastKey() + 1;
    }

    public n_2 q(int index) {
        return values.get(index);
    }

    public void r(int index, n_2 value) {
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
