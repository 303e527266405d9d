package collection;

/** Stand-in for a library compact map. */
public final class CompactMap {
}
