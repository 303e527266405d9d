package measurement;

/** Stand-in for GMS measurement's trigger URI record: source and timestamp. */
public final class TriggerUri {
    public int source;
    public long timestamp;
}
