package measurement;

import android.os.Bundle;

/** Stand-in for a GMS measurement bundle preference: set(bundle) keeps the value. */
public final class BundlePref {
    public Bundle value;

    public void set(Bundle bundle) {
        value = bundle;
    }
}
