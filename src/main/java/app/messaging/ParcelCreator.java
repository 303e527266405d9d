/*
 * Rebuilds the two message wrappers from a Parcel: type 0 yields IntentParcelable, and any other
 * type yields MessengerParcelable, for both single objects and arrays.
 */
package app.messaging;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator
    implements Parcelable.Creator
{
    public final int type;

    public Object createFromParcel(Parcel parcel)
    {
        switch (type)
        {
        default:
            // The binder read here is the one MessengerParcelable.writeToParcel wrote.
            return new MessengerParcelable(parcel.readStrongBinder());

        case 0:
            // The returned end bounds the loop below, which reads field headers while dataPosition
            // is before end.
            int end = a.a_2.validateObjectHeader(parcel);
            // Stays null when no field with id 1 is present, and a later field 1 overwrites an
            // earlier one.
            Intent intent = null;
            while (parcel.dataPosition() < end)
            {
                int header = parcel.readInt();
                // The low 16 bits of the header hold the field id
                switch ((char) header)
                {
                default:
                    // Headers with any id other than 1 go here, leaving intent unchanged.
                    a.a_2.skipUnknownField(parcel, header);
                    break;

                case 1:
                    intent = (Intent)a.a_2.createParcelable(parcel, header, Intent.CREATOR);
                    break;
                }
            }
            a.a_2.ensureAtEnd(parcel, end);
            return new IntentParcelable(intent);
        }
    }

    public Object[] newArray(int size)
    {
        switch (type)
        {
        default:
            return new MessengerParcelable[size];

        case 0:
            return new IntentParcelable[size];
        }
    }

    public ParcelCreator(int type)
    {
        this.type = type;
    }
}
