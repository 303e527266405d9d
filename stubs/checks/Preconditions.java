package checks;

import android.text.TextUtils;

/** Stand-in for the Play services Preconditions (com.google.android.gms.common.internal): argument checks. */
public final class Preconditions {
    private Preconditions() {}

    public static Object checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }

    public static String checkNotEmpty(String value) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }
}
