package io.sentry.cache;

import io.sentry.SentryOptions;

/** Stand-in for Sentry 7.x PersistingScopeObserver (short name): its options; store writes a value to a scope-cache file. */
public class e_2 {
    public SentryOptions options;

    public void store(Object value, String fileName) {
    }
}
