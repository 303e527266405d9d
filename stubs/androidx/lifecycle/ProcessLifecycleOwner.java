package androidx.lifecycle;

/** Stand-in for androidx.lifecycle-process's ProcessLifecycleOwner (not on the class path) with the R8 member names the code reads: o = registry, j = started count, k = resumed count, l = pause sent, m = stop sent. */
public class ProcessLifecycleOwner {
    public LifecycleRegistry o;
    public int j;
    public int k;
    public boolean l;
    public boolean m;
}
