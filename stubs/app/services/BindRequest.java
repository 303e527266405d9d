package app.services;

import android.content.Intent;
import com.google.android.gms.tasks.CompletableTask;

/** Stand-in for firebase-messaging's WithinAppServiceConnection.BindRequest. */
public class BindRequest {
    public Intent intent;
    public CompletableTask completionSource;
}
