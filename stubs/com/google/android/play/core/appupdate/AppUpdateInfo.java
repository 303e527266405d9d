package com.google.android.play.core.appupdate;

import android.app.PendingIntent;

/**
 * Stand-in for Play In-App Update's AppUpdateInfo (com.google.android.play:app-update):
 * status is updateAvailability(), intent the update flow's PendingIntent.
 */
public final class AppUpdateInfo {
    public final int status;
    public final PendingIntent intent;

    public AppUpdateInfo(int status, PendingIntent intent) {
        this.status = status;
        this.intent = intent;
    }
}
