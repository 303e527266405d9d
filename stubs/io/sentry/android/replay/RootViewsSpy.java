package io.sentry.android.replay;

/** Stand-in for Sentry replay's RootViewsSpy: its listeners and root views. */
public final class RootViewsSpy {
    public static final RootViewListeners listeners = new RootViewListeners();
    public static final RootViewList rootViews = new RootViewList();

    private RootViewsSpy() {}
}
