package com.google.android.material.sidesheet;

import android.view.View;
import app.drag.DragHelper;
import java.lang.ref.WeakReference;

/** Stand-in for Material's SideSheetBehavior (not on the class path) with the R8 member names the code reads. */
public class SideSheetBehavior {
    public int h;
    public DragHelper i;
    public WeakReference<View> p;

    public void r(int state) {
    }

    public void t(View child, int state, boolean settleFromViewDragHelper) {
    }
}
