package io.sentry.android.replay;

/** Stand-in for Sentry replay's RootViewsSpy: b holds the listeners, c the root views. */
public final class RootViewsSpy {
    public static final RootViewListeners b = new RootViewListeners();
    public static final RootViewList c = new RootViewList();

    private RootViewsSpy() {}
}
