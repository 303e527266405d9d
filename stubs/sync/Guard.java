package sync;

/** Stand-in for Google datatransport's SynchronizationGuard. */
public interface Guard {
}
