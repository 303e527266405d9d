package app.measurement;

import android.content.SharedPreferences;

/** Stand-in for the measurement library's component that owns its SharedPreferences. */
public interface PreferencesOwner {
    SharedPreferences getPreferences();
}
