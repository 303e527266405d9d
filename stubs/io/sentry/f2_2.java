package io.sentry;

import java.util.List;

/** Stand-in for Sentry's ReplayRecording (short name), with its events. */
public class f2_2 {
    public List events;
}
