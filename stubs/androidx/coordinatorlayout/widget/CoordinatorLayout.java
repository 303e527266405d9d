package androidx.coordinatorlayout.widget;

/** Stand-in for androidx.coordinatorlayout's CoordinatorLayout (only named as a parameter type here). */
public class CoordinatorLayout {
}
