package reporting;

import android.content.Context;

import tasks.EventRecorder;

/** Stand-in for a Firebase event reporter built from a context and a recorder. */
public final class EventReporter {
    public final Context context;
    public final EventRecorder recorder;

    public EventReporter(Context context, EventRecorder recorder) {
        this.context = context;
        this.recorder = recorder;
    }
}
