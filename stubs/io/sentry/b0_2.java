package io.sentry;

/** Stand-in for Sentry's IScopes (R8 name); r = captureReplay. */
public class b0_2 {
    public void r(SentryReplayEvent replay, w_2 hint) {
    }
}
