package providers;

/** Stand-in for Firebase components' Deferred.DeferredHandler. */
public interface DeferredHandler {
    void handle(Provider provider);
}
