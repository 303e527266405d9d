package sync;

/** Stand-in for the datatransport SynchronizationGuard.CriticalSection (runtime.synchronization). */
public interface CriticalSection {
    Object execute();
}
