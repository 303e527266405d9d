package androidx.activity;

/** Stand-in for androidx.activity's ComponentActivity under an R8 name (the menu-invalidating runnable's owner). */
public class j_2 {
    public void invalidateOptionsMenu() {
    }
}
