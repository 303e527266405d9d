package io.sentry;

/** Stand-in for Sentry's Hub (short name), with its options. */
public class a0_2 {
    public SentryOptions options;
}
