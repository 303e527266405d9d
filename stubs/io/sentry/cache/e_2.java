package io.sentry.cache;

import io.sentry.SentryOptions;

/** Stand-in for Sentry 7.x PersistingScopeObserver (R8 name); a = options, l = store a value in a scope-cache file. */
public class e_2 {
    public SentryOptions a;

    public void l(Object value, String fileName) {
    }
}
