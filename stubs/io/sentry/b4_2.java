package io.sentry;

/** Stand-in for Sentry's SentryReplayEvent (R8 name). */
public class b4_2 {
}
