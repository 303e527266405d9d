package app.tasks;

import runtime.TransportContext;

/** Stand-in for Google datatransport's Uploader (library internal, not rebuilt); uploads do nothing. */
public class Uploader {
    public Object context;
    public Object eventStore;
    public Object workScheduler;
    public Object guard;

    public void uploadEvents(TransportContext context, int attempt) {
    }
}
