package clientapi;

/** Stand-in for a Play services API client builder. */
public final class ClientBuilder {
}
