package androidx.fragment.app;

/** Stand-in for Material's SideSheetBehavior.StateSettlingTracker under an R8 name: b = target state, c = pending, e = behavior, a = continue settling. */
public class a_2 {
    public int b;
    public boolean c;
    public Object e;

    public void a(int state) {
    }
}
