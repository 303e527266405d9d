package reviewservice;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for Play Core's service connector: getHandler() is the handler requests run on. */
public final class ServiceConnector {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }
}
