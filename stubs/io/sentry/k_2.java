package io.sentry;

/** Stand-in for an unidentified Sentry core class (short name) whose lambda the merged runnable holds. */
public class k_2 {
    public void j(j4_2 session) {
    }
}
