package com.google.android.gms.internal.measurement;

import kotlin.coroutines.Continuation;

import java.time.Instant;
import java.util.Date;

/** Stand-in for an R8-merged class of library helpers; l is Kotlin's intercepted(continuation),
 * f and g are Sentry's DateUtils (date from millis, date from an ISO timestamp). */
public final class k4_2 {
    private k4_2() {}

    public static Continuation l(Continuation continuation) {
        return continuation;
    }

    public static Date f(long millis) {
        return new Date(millis);
    }

    public static Date g(String timestamp) {
        return Date.from(Instant.parse(timestamp));
    }
}
