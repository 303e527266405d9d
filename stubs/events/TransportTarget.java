package events;

/** Stand-in for Google datatransport's TransportContext as the scheduler reads it; backendName = its backend. */
public class TransportTarget {
    public String backendName;
}
