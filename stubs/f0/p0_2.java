package f0;

import android.view.Window;

/** Stand-in for androidx.core WindowCompat's API 30 helper under its short name: a sets decor fits system windows. */
public final class p0_2 {
    private p0_2() {}

    public static void a(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
