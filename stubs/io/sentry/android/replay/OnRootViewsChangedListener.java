package io.sentry.android.replay;

import android.view.View;

/** Stand-in for Sentry replay's OnRootViewsChangedListener: a(view, added). */
public interface OnRootViewsChangedListener {
    void a(View view, boolean added);
}
