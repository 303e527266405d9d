package transport;

/** Stand-in for Google datatransport's transport implementation; transportContext holds its transport context. */
public class Transport {
    public Object transportContext;
}
