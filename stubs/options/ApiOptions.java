package options;

/** Stand-in for Play services API options. */
public final class ApiOptions {
}
