/*
 * Wraps a Messenger built from an IBinder so it can be parceled; only the binder is written, and
 * ParcelCreator with any type other than 0 rebuilds the wrapper from it.
 */
package app.messaging;

import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

public final class MessengerParcelable
    implements Parcelable
{
    public static final Parcelable.Creator<MessengerParcelable> CREATOR = new ParcelCreator(1);
    public final Messenger messenger;

    public final int describeContents()
    {
        return 0;
    }

    /**
     * Equality and hashCode both go through the binder, so two wrappers around the same binder
     * match and hash alike.
     */
    public final boolean equals(Object obj)
    {
        if (obj != null)
        {
            try
            {
                // An argument of another class fails the cast, and that exception is turned into
                // false.
                return messenger.getBinder().equals(((MessengerParcelable)obj).messenger.getBinder());
            }
            catch (ClassCastException e)
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public final int hashCode()
    {
        return messenger.getBinder().hashCode();
    }

    public final void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeStrongBinder(messenger.getBinder());
    }

    public MessengerParcelable(IBinder binder)
    {
        super();
        messenger = new Messenger(binder);
    }
}
