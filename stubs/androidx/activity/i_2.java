package androidx.activity;

/** Stand-in for androidx.activity's ReportFullyDrawnExecutor under an R8 name; k = the pending runnable. */
public class i_2 {
    public Runnable k;
}
