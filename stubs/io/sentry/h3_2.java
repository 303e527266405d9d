package io.sentry;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Stand-in for a merged library class under Sentry's package: i(collector, continuation) collects an
 * upstream flow (nothing is emitted here); l is a task registry map.
 */
public final class h3_2 {
    public Object l;

    public Object i(FlowCollector collector, Continuation continuation) {
        return Unit.INSTANCE;
    }
}
