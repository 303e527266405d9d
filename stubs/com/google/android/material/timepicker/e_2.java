package com.google.android.material.timepicker;

/** Stand-in for a Material time-picker class under its short name (not on the class path). */
public class e_2 {
    public void e() {
    }
}
