package providers;

/** Stand-in for Firebase components' Provider. */
public interface Provider {
    Object get();
}
