package app.collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for Kotlin's first/last/sortedWith collection helpers. */
public final class CollectionUtils {
    public static Object first(List list) {
        return list.get(0);
    }

    public static Object last(List list) {
        return list.get(list.size() - 1);
    }

    public static List sortedWith(Iterable items, Comparator comparator) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        list.sort(comparator);
        return list;
    }
}
