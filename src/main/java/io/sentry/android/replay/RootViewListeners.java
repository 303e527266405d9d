package io.sentry.android.replay;

import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener list that copies on write, so iterating it while listeners are added does not throw.
 */
public final class RootViewListeners extends CopyOnWriteArrayList<OnRootViewsChangedListener> {

    @Override
    public final boolean add(OnRootViewsChangedListener element) {
        // A new listener first receives (view, true) for every view already in RootViewsSpy.rootViews. A null
        // element skips this but is still stored.
        for (View view : RootViewsSpy.rootViews) {
            if (element != null) {
                element.onRootViewsChanged(view, true);
            }
        }
        return super.add(element);
    }

    @Override
    public final boolean contains(Object obj) {
        // Unlike RootViewList, null goes through to the superclass, so a stored null can be found.
        if (obj != null && !(obj instanceof OnRootViewsChangedListener)) {
            return false;
        }
        return super.contains(obj);
    }

    @Override
    public final int indexOf(Object obj) {
        if (obj != null && !(obj instanceof OnRootViewsChangedListener)) {
            return -1;
        }
        return super.indexOf(obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj != null && !(obj instanceof OnRootViewsChangedListener)) {
            return -1;
        }
        return super.lastIndexOf(obj);
    }

    @Override
    public final boolean remove(Object obj) {
        if (obj != null && !(obj instanceof OnRootViewsChangedListener)) {
            return false;
        }
        return super.remove(obj);
    }
}
