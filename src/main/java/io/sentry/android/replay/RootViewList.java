/*
 * Holds the current root views and notifies every RootViewsSpy listener when views are added
 * through add or addAll and when a view is removed by index. remove(Object) removes without any
 * notification. Listeners hear of additions before the view enters the list.
 */
package io.sentry.android.replay;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A View list that reports additions and index-based removals to every listener in RootViewsSpy.listeners. Lookups
 * reject non-View arguments, including null, before they reach ArrayList.
 */
public final class RootViewList extends ArrayList<View> {

    @Override
    public final boolean add(View element) {
        // Listeners run before super.add, so during the callback the new view is not yet in this
        // list.
        for (OnRootViewsChangedListener listener : RootViewsSpy.listeners) {
            listener.onRootViewsChanged(element, true);
        }
        return super.add(element);
    }

    @Override
    public final boolean addAll(Collection<? extends View> elements) {
        // The loop visits listeners first, then elements. With listeners L1 and L2 and views A and
        // B, the calls are L1(A), L1(B), L2(A), L2(B).
        for (OnRootViewsChangedListener listener : RootViewsSpy.listeners) {
            Iterator<? extends View> it = elements.iterator();
            while (it.hasNext()) {
                listener.onRootViewsChanged(it.next(), true);
            }
        }
        return super.addAll(elements);
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof View)) {
            return false;
        }
        return super.contains(obj);
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof View)) {
            return -1;
        }
        return super.indexOf(obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof View)) {
            return -1;
        }
        return super.lastIndexOf(obj);
    }

    @Override
    public final boolean remove(Object obj) {
        // This removes without notifying listeners. Only remove(int) reports removals.
        if (!(obj instanceof View)) {
            return false;
        }
        return super.remove(obj);
    }

    @Override
    public final View remove(int i) {
        // An out-of-range index throws here, before any listener is called. Listeners then receive
        // the removed view with false.
        View view = super.remove(i);
        for (OnRootViewsChangedListener listener : RootViewsSpy.listeners) {
            listener.onRootViewsChanged(view, false);
        }
        return view;
    }
}
