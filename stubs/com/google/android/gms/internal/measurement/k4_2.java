package com.google.android.gms.internal.measurement;

import kotlin.coroutines.Continuation;

import java.time.Instant;
import java.util.Date;

/** Stand-in for a merged class of library helpers: Kotlin's intercepted(continuation),
 * and Sentry's DateUtils.getDateTime (date from millis, date from an ISO timestamp). */
public final class k4_2 {
    private k4_2() {}

    public static Continuation intercepted(Continuation continuation) {
        return continuation;
    }

    public static Date getDateTime(long millis) {
        return new Date(millis);
    }

    public static Date getDateTime(String timestamp) {
        return Date.from(Instant.parse(timestamp));
    }
}
