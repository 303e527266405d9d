package source;

/** Stand-in for a library source type that may wrap another (only type-tested here). */
public interface Source {
}
