package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not rebuilt:
 * one instance per process, and every logged event is written to the log.
 */
public final class FirebaseAnalytics {
    private static volatile FirebaseAnalytics instance;

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalytics();
                }
            }
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        SentryLogcatAdapter.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }
}
