package io.sentry;

/** Stand-in for Sentry's Hub (R8 name); a holds its options. */
public class a0_2 {
    public SentryOptions a;
}
