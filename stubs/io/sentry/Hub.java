package io.sentry;

/** Stand-in for Sentry 7.x Hub, with its options. */
public class Hub {
    public SentryOptions options;
}
