package io.sentry.android.core.performance;

/** Stand-in for sentry-android-core's AppStartMetrics (R8 name); l and m are its spans, b() the instance. */
public class e_2 {
    private static final e_2 INSTANCE = new e_2();
    public final TimeSpan l = new TimeSpan();
    public final TimeSpan m = new TimeSpan();

    public static e_2 b() {
        return INSTANCE;
    }
}
