package io.sentry.android.replay;

import android.view.View;

/** Stand-in for Sentry replay's OnRootViewsChangedListener. */
public interface OnRootViewsChangedListener {
    void onRootViewsChanged(View view, boolean added);
}
