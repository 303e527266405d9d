/*
 * Wraps one Intent so it can cross a Parcel: writeToParcel stores it as field 1 inside an object
 * header, and ParcelCreator type 0 reads it back.
 */
package app.messaging;

import a5.t1_2;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentParcelable extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
{
	public static final Parcelable.Creator<IntentParcelable> CREATOR = new ParcelCreator(0);
	public final Intent intent;

	public IntentParcelable(Intent intent)
	{
		super();
		this.intent = intent;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		// The value returned here is needed by finishObjectHeader after the field is written.
		int header = t1_2.beginObjectHeader(dest, 20293);
		t1_2.writeParcelable(dest, 1, this.intent, flags);
		t1_2.finishObjectHeader(dest, header);
	}
}
