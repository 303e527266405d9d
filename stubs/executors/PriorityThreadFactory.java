package executors;

import android.os.StrictMode;

/** Stand-in for Firebase common's CustomThreadFactory. */
public class PriorityThreadFactory {
    public int threadPriority;
    public StrictMode.ThreadPolicy threadPolicy;
}
