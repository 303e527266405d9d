package app.messaging;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator
    implements Parcelable.Creator
{
    /**
     * 0 selects IntentParcelable and any other value selects MessengerParcelable. createFromParcel
     * and newArray must keep the same mapping.
     */
    public final int type;

    public Object createFromParcel(Parcel parcel)
    {
        switch (type)
        {
        default:
            IBinder ibinder = parcel.readStrongBinder();
            return new MessengerParcelable(ibinder);

        case 0:
            int i = a.a_2.validateObjectHeader(parcel);
            Intent intent = null;
            // Unknown field ids are skipped. If field 1 never appears, the result wraps a null
            // intent.
            while (parcel.dataPosition() < i)
            {
                int j = parcel.readInt();
                // The low 16 bits of the header hold the field id
                switch ((char) j)
                {
                default:
                    a.a_2.skipUnknownField(parcel, j);
                    break;

                case 1:
                    intent = (Intent)a.a_2.createParcelable(parcel, j, Intent.CREATOR);
                    break;
                }
            }
            a.a_2.ensureAtEnd(parcel, i);
            return new IntentParcelable(intent);
        }
    }

    public Object[] newArray(int i)
    {
        switch (type)
        {
        default:
            return new MessengerParcelable[i];

        case 0:
            return new IntentParcelable[i];
        }
    }

    public ParcelCreator(int i)
    {
        type = i;
    }
}
