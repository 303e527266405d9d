package persistence;

/** Stand-in for the datatransport EventStore interface (runtime.scheduling.persistence). */
public interface EventStore {
}
