package tasks;

import analytics.EventListener;

/** Stand-in for Crashlytics' breadcrumb recorder of analytics events. */
public interface EventRecorder extends EventListener {
}
