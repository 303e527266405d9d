package com.google.android.material.textfield;

import android.view.View;

/** Stand-in for Material's TextInputLayout (not on the class path); m = the view the end-icon lambda lays out again. */
public class TextInputLayout {
    public View m;
}
