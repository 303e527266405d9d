package io.sentry.cache;

import io.sentry.SentryOptions;

/** Stand-in for Sentry's CacheUtils (short name): delete and read a scope-cache file. */
public final class a_2 {
    public static void delete(SentryOptions options, String dirName, String fileName) {
    }

    public static Object read(SentryOptions options, String dirName, String fileName, Class<?> type, Object elementDeserializer) {
        return null;
    }
}
