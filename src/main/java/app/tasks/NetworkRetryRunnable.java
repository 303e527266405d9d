/*
 * Makes one upload attempt for a transport context. It first runs a store task through the guard,
 * then uploads at once if the device reports a connected active network, or else reschedules
 * through NetworkRetryCallback inside a critical section. A SynchronizationException from the
 * guard leads to the same reschedule done directly, and onFinished runs in every case.
 */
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

public final class NetworkRetryRunnable implements Runnable {
    public final Uploader uploader;
    public final TransportContext transportContext;
    public final int attempt;
    public final Runnable onFinished;

    public NetworkRetryRunnable(Uploader uploader, TransportContext transportContext, int attempt, Runnable onFinished) {
        this.uploader = uploader;
        this.transportContext = transportContext;
        this.attempt = attempt;
        this.onFinished = onFinished;
    }

    @Override
    public final void run() {
        SynchronizationGuard guard = (SynchronizationGuard) uploader.guard;
        try {
            CriticalSection retry = new NetworkRetryCallback(uploader, transportContext, attempt);
            EventStore store = (EventStore) uploader.eventStore;
            EventStoreTask storeTask = new EventStoreTask(1, store);
            // The guard is cast to SQLiteEventStore and used for both critical sections, so this
            // only works when the uploader's guard is that store.
            SQLiteEventStore eventStore = (SQLiteEventStore) guard;
            eventStore.runCriticalSection(storeTask);
            ConnectivityManager connectivityManager = (ConnectivityManager) ((Context) uploader.context).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                // When connected, the current attempt number is passed on unchanged; only the two
                // retry paths add one.
                uploader.uploadEvents(transportContext, attempt);
            } else {
                eventStore.runCriticalSection(retry);
            }
        } catch (SynchronizationException e) {
            WorkScheduler delegate = (WorkScheduler) uploader.workScheduler;
            delegate.schedule(transportContext, attempt + 1, false);
        } finally {
            // Runs even when the upload or the scheduling throws something other than
            // SynchronizationException, so the caller is always told the attempt ended.
            onFinished.run();
        }
    }
}
