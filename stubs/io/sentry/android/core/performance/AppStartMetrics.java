package io.sentry.android.core.performance;

/** Stand-in for sentry-android-core's AppStartMetrics; l and m are its spans, getInstance() the instance. */
public class AppStartMetrics {
    private static final AppStartMetrics INSTANCE = new AppStartMetrics();
    public final TimeSpan l = new TimeSpan();
    public final TimeSpan m = new TimeSpan();

    public static AppStartMetrics getInstance() {
        return INSTANCE;
    }
}
