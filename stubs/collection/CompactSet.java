package collection;

/** Stand-in for a library compact set. */
public final class CompactSet {
}
