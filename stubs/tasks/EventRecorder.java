package tasks;

import analytics.AnalyticsEventReceiver;

/** Stand-in for Crashlytics' breadcrumb recorder of analytics events. */
public interface EventRecorder extends AnalyticsEventReceiver {
}
