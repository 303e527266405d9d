package io.sentry;

/** Stand-in for Sentry's Hub (R8 name), with its options. */
public class a0_2 {
    public SentryOptions options;
}
