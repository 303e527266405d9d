package safeparcel;

import android.os.Parcelable;

/** Stand-in for the Play services AbstractSafeParcelable (com.google.android.gms.common.internal.safeparcel). */
public abstract class SafeParcelBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
