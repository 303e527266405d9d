package app.vbox;

/**
 * Small holder for a pair of long values.
 */
public final class LongPair {
    public final long first;
    public final long second;

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }
}
