package com.google.firebase.messaging;

import java.util.concurrent.Executor;

import appcore.FirebaseApp;

/**
 * Stand-in for Firebase Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging), which is
 * not rebuilt: one instance; tokenExecutor is the executor the token request runs on (here the calling thread).
 */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public final Executor tokenExecutor = Runnable::run;

    private FirebaseMessaging() {}

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }
}
