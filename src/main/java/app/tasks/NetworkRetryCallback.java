/*
 * Critical section that asks the uploader's work scheduler to schedule the same transport context
 * again with the attempt count raised by one, for example attempt 2 becomes 3, and returns null.
 */
package app.tasks;

import runtime.TransportContext;

import sync.CriticalSection;

public final class NetworkRetryCallback implements CriticalSection {
    public final Uploader uploader;
    public final TransportContext transportContext;
    public final int attempt;

    public NetworkRetryCallback(Uploader uploader, TransportContext transportContext, int attempt) {
        this.uploader = uploader;
        this.transportContext = transportContext;
        this.attempt = attempt;
    }

    @Override
    public final Object execute() {
        WorkScheduler retryScheduler = (WorkScheduler) uploader.workScheduler;
        retryScheduler.schedule(transportContext, attempt + 1, false);
        return null;
    }
}
