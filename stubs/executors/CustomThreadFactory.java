package executors;

import android.os.StrictMode;

/** Stand-in for Firebase common's CustomThreadFactory. */
public class CustomThreadFactory {
    public int threadPriority;
    public StrictMode.ThreadPolicy threadPolicy;
}
