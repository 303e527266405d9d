package com.google.android.play.core.appupdate;

/** Stand-in for Play In-App Update's AppUpdateOptions. */
public final class AppUpdateOptions {
}
