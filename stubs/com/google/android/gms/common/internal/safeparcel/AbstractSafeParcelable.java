package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

/** Stand-in for the Play services AbstractSafeParcelable (com.google.android.gms.common.internal.safeparcel). */
public abstract class AbstractSafeParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
