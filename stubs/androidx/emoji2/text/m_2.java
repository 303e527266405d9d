package androidx.emoji2.text;

import android.content.Context;

/** Stand-in for Play In-App Update's context module under its short name. */
public final class m_2 {
    public final Context context;

    public m_2(Context context, byte unused) {
        this.context = context;
    }
}
