package app.tasks;

import runtime.TransportContext;

import sync.CriticalSection;

/**
 * Critical section that schedules the next retry attempt for a context.
 */
public final class NetworkRetryCallback implements CriticalSection {
    public final Uploader scheduler;
    public final TransportContext request;
    public final int attempt;

    public NetworkRetryCallback(Uploader scheduler, TransportContext request, int attempt) {
        this.scheduler = scheduler;
        this.request = request;
        this.attempt = attempt;
    }

    @Override
    public final Object execute() {
        WorkScheduler retryScheduler = (WorkScheduler) scheduler.workScheduler;
        // This always schedules attempt + 1 with the flag false, and returns no value.
        retryScheduler.schedule(request, attempt + 1, false);
        return null;
    }
}
