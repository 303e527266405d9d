package androidx.activity.result;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for a merged Parcelable.Creator of several libraries, chosen by type (not rebuilt: creates nothing). */
public final class a_2 implements Parcelable.Creator {
    public final int type;

    public a_2(int type) {
        this.type = type;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return null;
    }

    @Override
    public Object[] newArray(int size) {
        return new Object[size];
    }
}
