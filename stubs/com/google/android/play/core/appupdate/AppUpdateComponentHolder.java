package com.google.android.play.core.appupdate;

/** Stand-in for Play In-App Update's component holder. */
public final class AppUpdateComponentHolder {
    public static AppUpdateComponent component;

    private AppUpdateComponentHolder() {}
}
