package layout;

import android.view.View;

/** Stand-in for RecyclerView.LayoutManager (androidx.recyclerview): child count and a view's adapter position. */
public class LayoutManager {
    public int getChildCount() {
        return 0;
    }

    public static int getPosition(View view) {
        return 0;
    }
}
