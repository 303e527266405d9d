package sync;

/** Stand-in for the datatransport SynchronizationException (runtime.synchronization). */
public class SynchronizationException extends RuntimeException {
}
