package u;

import android.content.Context;

/** Stand-in for androidx.core ContextCompat under its short name: a is getColor. */
public final class b {
    private b() {}

    public static int a(Context context, int id) {
        return context.getColor(id);
    }
}
