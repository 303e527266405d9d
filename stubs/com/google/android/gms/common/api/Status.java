package com.google.android.gms.common.api;

import android.app.PendingIntent;

/** Stand-in for the Play services Status (com.google.android.gms.common.api): j is the status code, k the message. */
public final class Status {
    public final int j;
    public final String k;

    public Status(int j, String k, PendingIntent pendingIntent, Object connectionResult) {
        this.j = j;
        this.k = k;
    }
}
