package app.measurement;

/** Stand-in for the measurement library's delayed task, scheduled after a delay in ms. */
public class DelayedTask {
    public void schedule(long delayMs) {
    }
}
