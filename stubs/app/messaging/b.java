package app.messaging;

/** Stand-in for a class of Play services cloud messaging whose static field h is read only to initialise it. */
public final class b {
    public static int h;

    private b() {}
}
