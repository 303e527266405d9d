package androidx.lifecycle;

/** Stand-in for androidx.lifecycle-process's ProcessLifecycleOwner (not on the class path) with the members the code reads. */
public class ProcessLifecycleOwner {
    public LifecycleRegistry registry;
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
}
