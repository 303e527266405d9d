package reports;

import transport.Transport;

/** Stand-in for Firebase Crashlytics' report queue (library internal, not rebuilt). */
public class ReportQueue {
    public Transport transport;
}
