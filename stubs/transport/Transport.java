package transport;

/** Stand-in for Google datatransport's transport implementation; payload holds its transport context. */
public class Transport {
    public Object payload;
}
