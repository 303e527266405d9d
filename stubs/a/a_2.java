package a;

import android.os.Parcel;
import android.os.Parcelable;

import f3.CompletableTask;

/**
 * Stand-in for an R8-merged class of Play services helpers: M, K, l and q are SafeParcelReader's
 * validateObjectHeader, skipUnknownField, createParcelable and ensureAtEnd; t is Tasks.forResult.
 */
public final class a_2 {
    private a_2() {}

    public static int M(Parcel parcel) {
        return parcel.dataSize();
    }

    public static void K(Parcel parcel, int header) {
    }

    public static Parcelable l(Parcel parcel, int header, Parcelable.Creator creator) {
        return null;
    }

    public static void q(Parcel parcel, int end) {
    }

    public static CompletableTask t(Object result) {
        CompletableTask task = new CompletableTask();
        task.setResult(result);
        return task;
    }
}
