package app.control;

import android.view.View;
import android.view.Window;

/** Stand-in for sentry-android-replay's window helper (getPhoneWindow); finds no window here. */
public final class PhoneWindowHelper {
    public static Window findWindow(View view) {
        return null;
    }
}
