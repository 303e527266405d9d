package app.measurement;

import java.util.Comparator;

/** Stand-in for a Kotlin comparator lambda class under a made-up name; keeps the order. */
public class IntComparator implements Comparator<Object> {
    public IntComparator(int kind) {
    }

    @Override
    public int compare(Object a, Object b) {
        return 0;
    }
}
