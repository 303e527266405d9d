package com.google.android.play.core.appupdate;

import android.content.Context;

/** Stand-in for Play In-App Update's context module. */
public final class AppUpdateContext {
    public final Context context;

    public AppUpdateContext(Context context, byte unused) {
        this.context = context;
    }
}
