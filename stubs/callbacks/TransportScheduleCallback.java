package callbacks;

/** Stand-in for Google datatransport's TransportScheduleCallback. */
public interface TransportScheduleCallback {
    void onSchedule(Exception error);
}
