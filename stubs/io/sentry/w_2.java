package io.sentry;

/** Stand-in for Sentry's Hint (short name), with the replay recording. */
public class w_2 {
    public Object replayRecording;
}
