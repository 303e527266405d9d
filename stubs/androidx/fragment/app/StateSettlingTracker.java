package androidx.fragment.app;

/** Stand-in for Material's SideSheetBehavior.StateSettlingTracker: b = target state, c = pending, e = behavior, a = continue settling. */
public class StateSettlingTracker {
    public int b;
    public boolean c;
    public Object e;

    public void a(int state) {
    }
}
