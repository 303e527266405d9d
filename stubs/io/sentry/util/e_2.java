package io.sentry.util;

/** Stand-in for Sentry's Platform helper (R8 name); a = running on Android. */
public final class e_2 {
    public static boolean a;
}
