package events;

/** Stand-in for Google datatransport's EventInternal. */
public class EventInternal {
}
