package io.sentry;

/** Stand-in for Sentry's IScopes (short name). */
public class b0_2 {
    public void captureReplay(SentryReplayEvent replay, w_2 hint) {
    }
}
