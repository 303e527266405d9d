package io.sentry.android.replay;

/** Stand-in for Sentry replay's RootViewsSpy: b holds the listeners, c the root views. */
public final class p_2 {
    public static final RootViewListeners b = new RootViewListeners();
    public static final RootViewList c = new RootViewList();

    private p_2() {}
}
