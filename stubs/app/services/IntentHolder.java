package app.services;

import android.content.Intent;
import f3.r_2;

/** Stand-in for firebase-messaging's WithinAppServiceConnection.BindRequest. */
public class IntentHolder {
    public Intent intent;
    public r_2 completionSource;
}
