package io.sentry.util;

/** Stand-in for Sentry's Platform helper (short name): isAndroid tells whether it runs on Android. */
public final class e_2 {
    public static boolean isAndroid;
}
