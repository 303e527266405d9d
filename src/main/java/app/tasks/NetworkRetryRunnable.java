package app.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import persistence.EventStore;
import persistence.SQLiteEventStore;

import runtime.TransportContext;

import sync.CriticalSection;
import sync.SynchronizationException;
import sync.SynchronizationGuard;

/**
 * Attempts an upload for one context, falling back to a retry that is scheduled with the attempt
 * count raised by one.
 */
public final class NetworkRetryRunnable implements Runnable {
    public final Uploader scheduler;
    public final TransportContext request;
    public final int attempt;
    public final Runnable onFinished;

    public NetworkRetryRunnable(Uploader scheduler, TransportContext request, int attempt, Runnable onFinished) {
        this.scheduler = scheduler;
        this.request = request;
        this.attempt = attempt;
        this.onFinished = onFinished;
    }

    @Override
    public final void run() {
        Uploader s = scheduler;
        TransportContext req = request;
        int att = attempt;
        Runnable fin = onFinished;
        SynchronizationGuard clock = (SynchronizationGuard) s.guard;
        try {
            CriticalSection writeEvent = new NetworkRetryCallback(s, req, att);
            EventStore store = (EventStore) s.eventStore;
            EventStoreTask contextCallback = new EventStoreTask(1, store);
            SQLiteEventStore eventStore = (SQLiteEventStore) clock;
            // The store task always runs first inside the guard's critical section, before
            // connectivity is checked.
            eventStore.runCriticalSection(contextCallback);
            ConnectivityManager connectivityManager = (ConnectivityManager) ((Context) s.context).getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network means there is no connection. Without a connected network, the
            // retry is scheduled inside the critical section.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                s.uploadEvents(req, att);
            } else {
                eventStore.runCriticalSection(writeEvent);
            }
        } catch (SynchronizationException e) {
            // If the guard cannot be entered, the retry is scheduled directly, still with attempt
            // + 1. For example, attempt 2 becomes 3.
            WorkScheduler delegate = (WorkScheduler) s.workScheduler;
            delegate.schedule(req, att + 1, false);
        } finally {
            // The completion callback runs on every path, including the exception paths.
            fin.run();
        }
    }
}
