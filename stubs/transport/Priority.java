package transport;

/** Stand-in for Google datatransport's event priority. */
public enum Priority {
    DEFAULT,
    HIGHEST
}
