package app.messaging;

/** Stand-in for an R8 class of Play services cloud messaging whose static field h is read only to initialise it. */
public final class b {
    public static int h;

    private b() {}
}
