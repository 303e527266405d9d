package a5;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;

/**
 * Stand-in for a merged class: the Play services SafeParcelWriter's
 * beginObjectHeader, writeParcelable and finishObjectHeader; resolve and resolveTypedValueOrThrow resolve a theme attribute
 * (Material's MaterialAttributes). Not rebuilt: the writer writes nothing, resolve finds no attribute, resolveTypedValueOrThrow resolves it from the theme.
 */
public final class t1_2 {
    private t1_2() {}

    public static int beginObjectHeader(Parcel parcel, int id) {
        return parcel.dataPosition();
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
    }

    public static TypedValue resolve(Context context, int attr) {
        return null;
    }

    public static TypedValue resolveTypedValueOrThrow(int attr, Context context, String componentName) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value;
    }
}
