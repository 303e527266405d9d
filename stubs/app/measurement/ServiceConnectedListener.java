package app.measurement;

import android.content.SharedPreferences;

/** Stand-in for the measurement library's component that owns its SharedPreferences. */
public interface ServiceConnectedListener {
    SharedPreferences getPreferences();
}
