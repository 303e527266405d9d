package parcelio;

import android.os.Parcel;

/** Stand-in for the Play services SafeParcelWriter (com.google.android.gms.common.internal.safeparcel). */
public final class SafeParcelWriter {
    private SafeParcelWriter() {}

    public static int beginObject(Parcel parcel, int id) {
        writeHeader(parcel, id, 0xFFFF);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void endObject(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * Sizes from 0xFFFF still give one int here; SafeParcelWriter then writes the size separately.
     */
    public static void writeHeader(Parcel parcel, int id, int size) {
        parcel.writeInt((size << 16) | id);
    }

    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = beginObject(parcel, id);
        parcel.writeString(value);
        endObject(parcel, start);
    }
}
