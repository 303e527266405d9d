package components;

import providers.DeferredHandler;
import providers.Provider;

/** Stand-in for Firebase components' OptionalProvider. */
public class OptionalProvider {
    public static final Provider EMPTY_PROVIDER = () -> null;
    public DeferredHandler handler;
    public Provider delegate = EMPTY_PROVIDER;
}
