package com.google.android.gms.common.api;

import android.app.PendingIntent;

/** Stand-in for the Play services Status (com.google.android.gms.common.api): its status code and message. */
public final class Status {
    public final int statusCode;
    public final String statusMessage;

    public Status(int statusCode, String statusMessage, PendingIntent pendingIntent, Object connectionResult) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
