package com.google.android.material.sidesheet;

/** Stand-in for Material's SideSheetBehavior.StateSettlingTracker. */
public class StateSettlingTracker {
    public int targetState;
    public boolean pending;
    public Object behavior;

    /**
     * Does nothing in this stub, unlike Material's tracker, which keeps the sheet settling.
     */
    public void continueSettling(int state) {
    }
}
