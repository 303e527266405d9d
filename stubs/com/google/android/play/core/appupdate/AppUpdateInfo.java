package com.google.android.play.core.appupdate;

import android.app.PendingIntent;

/**
 * Stand-in for Play In-App Update's AppUpdateInfo (com.google.android.play:app-update):
 * updateAvailability is what updateAvailability() returns, intent the update flow's PendingIntent.
 */
public final class AppUpdateInfo {
    public final int updateAvailability;
    public final PendingIntent intent;

    public AppUpdateInfo(int updateAvailability, PendingIntent intent) {
        this.updateAvailability = updateAvailability;
        this.intent = intent;
    }
}
