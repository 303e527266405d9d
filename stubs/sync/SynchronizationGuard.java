package sync;

/** Stand-in for the datatransport SynchronizationGuard (runtime.synchronization). */
public interface SynchronizationGuard {
}
