package app.measurement;

/** Stand-in for the measurement library's worker scheduler: a thread check and posting a task. */
public class Scheduler {
    public void checkOnWorkerThread() {
    }

    public void post(Runnable runnable) {
    }
}
