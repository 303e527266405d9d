/*
 * Runs one of three jobs on the worker thread, chosen by kind, with payload cast to the type that
 * job needs. Kind 0 records elapsed time on an EngagementTimer and on its runtime's
 * ActivityTracker. Kind 1 starts an upload from an UploadAlarm. Any other kind sends at most one
 * pending trigger broadcast from a MeasurementService, then calls scheduleNextTrigger. kind and
 * payload must match, or the cast throws ClassCastException.
 */
package app.measurement;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public final class DispatchTask extends ScheduledTask {
    public final Object payload;
    public final int kind;

    public DispatchTask(Object payload, ServiceProvider provider, int kind) {
        super(provider);
        this.kind = kind;
        this.payload = payload;
    }

    @Override // app.measurement.ScheduledTask
    public final void execute() {
        switch (this.kind) {
            case 0:
                EngagementTimer timer = (EngagementTimer) this.payload;
                EngagementTracker tracker = (EngagementTracker) timer.tracker;
                tracker.checkOnWorkerThread();
                MeasurementRuntime runtime = (MeasurementRuntime) tracker.host;
                runtime.clock.getClass();
                // Both the timer and the activity tracker are given SystemClock.elapsedRealtime,
                // which counts time since boot and does not change when the wall clock is
                // adjusted.
                timer.record(SystemClock.elapsedRealtime(), false, false);
                ActivityTracker activityTracker = runtime.activityTracker;
                MeasurementRuntime.checkAvailable(activityTracker);
                runtime.clock.getClass();
                activityTracker.recordElapsed(SystemClock.elapsedRealtime());
                break;
            case 1:
                UploadAlarm alarm = (UploadAlarm) this.payload;
                alarm.ensureInitialized();
                Logger logger = ((MeasurementRuntime) alarm.host).logger;
                MeasurementRuntime.checkNotNull(logger);
                logger.verbose.log("Starting upload from DelayedRunnable");
                alarm.uploader.startUpload();
                break;
            default:
                MeasurementService service = (MeasurementService) this.payload;
                service.getTaskRunner().checkOnWorkerThread();
                // pollFirst removes the head of the queue, or returns null when it is empty. Only
                // one package is notified per run.
                String packageName = (String) service.pendingTriggerPackages.pollFirst();
                if (packageName != null) {
                    service.getStats().getClass();
                    // Stored in elapsed-realtime milliseconds, the same time base the engagement
                    // case uses.
                    service.lastTriggerNotificationTime = SystemClock.elapsedRealtime();
                    service.getLogger().verbose.logValue(packageName, "Sending trigger URI notification to app");
                    Intent intent = new Intent();
                    intent.setAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                    // Naming the package makes the broadcast explicit, so only that app receives
                    // it.
                    intent.setPackage(packageName);
                    Context context = service.runtime.context;
                    // Below API 34 a plain broadcast is sent. From API 34 on, BroadcastOptions
                    // prepared by BroadcastHelper.configure are attached as a Bundle.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        context.sendBroadcast(intent);
                    } else {
                        BroadcastHelper.sendBroadcast(context, intent, BroadcastHelper.configure(BroadcastOptions.makeBasic()).toBundle());
                    }
                }
                // Runs whether or not a package was polled.
                service.scheduleNextTrigger();
                break;
        }
    }
}
