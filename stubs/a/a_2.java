package a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.tasks.CompletableTask;

/**
 * Stand-in for a merged class of Play services helpers: SafeParcelReader's
 * validateObjectHeader, skipUnknownField, createParcelable and ensureAtEnd, and Tasks.forResult.
 */
public final class a_2 {
    private a_2() {}

    public static int validateObjectHeader(Parcel parcel) {
        return parcel.dataSize();
    }

    public static void skipUnknownField(Parcel parcel, int header) {
    }

    public static Parcelable createParcelable(Parcel parcel, int header, Parcelable.Creator creator) {
        return null;
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
    }

    public static CompletableTask forResult(Object result) {
        CompletableTask task = new CompletableTask();
        task.setResult(result);
        return task;
    }
}
