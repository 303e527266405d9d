package app.measurement;

/** Stand-in for the measurement library's feature flags read by these classes. */
public final class ConfigFlags {
    public static final Object EXTENDED_TCF_KEYS = new Object();
    public static final Object TRIGGER_NOTIFICATIONS = new Object();

    private ConfigFlags() {}
}
