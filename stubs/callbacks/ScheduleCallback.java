package callbacks;

/** Stand-in for Google datatransport's TransportScheduleCallback. */
public interface ScheduleCallback {
    void onComplete(Exception error);
}
