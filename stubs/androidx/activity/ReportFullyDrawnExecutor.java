package androidx.activity;

/** Stand-in for androidx.activity's ReportFullyDrawnExecutor; k = the pending runnable. */
public class ReportFullyDrawnExecutor {
    public Runnable k;
}
