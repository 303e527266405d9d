package io.sentry;

import java.util.List;

/** Stand-in for Sentry's ReplayRecording (R8 name); k = its events. */
public class f2_2 {
    public List k;
}
