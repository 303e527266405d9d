package common;

/** Stand-in for the Play services Preconditions.checkNotNull (com.google.android.gms.common.internal). */
public final class Validation {
    private Validation() {}

    public static Object checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }
}
