package io.sentry;

import java.util.List;

/** Stand-in for Sentry's ReplayRecording (R8 name), with its events. */
public class f2_2 {
    public List events;
}
