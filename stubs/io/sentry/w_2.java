package io.sentry;

/** Stand-in for Sentry's Hint (R8 name); f = the replay recording. */
public class w_2 {
    public Object f;
}
