package com.google.android.material.sidesheet;

import android.view.View;
import app.drag.ViewDragHelper;
import java.lang.ref.WeakReference;

/** Stand-in for Material's SideSheetBehavior (not on the class path) with the members the code reads. */
public class SideSheetBehavior {
    public int state;
    public ViewDragHelper viewDragHelper;
    public WeakReference<View> viewRef;

    public void setStateInternal(int state) {
    }

    public void startSettling(View child, int state, boolean settleFromViewDragHelper) {
    }
}
