package app.measurement;

/** Stand-in for the measurement library's scheduled-task base, built from a component's services. */
public abstract class ScheduledTask {
    public ScheduledTask(ServiceProvider provider) {
    }

    public abstract void execute();
}
