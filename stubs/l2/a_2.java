package l2;

import android.os.Parcelable;

/** Stand-in for the Play services AbstractSafeParcelable (com.google.android.gms.common.internal.safeparcel) under its short name. */
public abstract class a_2 implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
