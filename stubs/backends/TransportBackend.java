package backends;

/** Stand-in for Google datatransport's TransportBackend. */
public interface TransportBackend {
}
