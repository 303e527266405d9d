package androidx.activity;

/** Stand-in for androidx.activity's ReportFullyDrawnExecutor, with its pending runnable. */
public class ReportFullyDrawnExecutor {
    public Runnable pendingRunnable;
}
