package app.tasks;

import runtime.TransportContext;

/** Stand-in for the datatransport WorkScheduler (runtime.scheduling.jobscheduling). */
public interface WorkScheduler {
    void schedule(TransportContext transportContext, int attempt, boolean force);
}
