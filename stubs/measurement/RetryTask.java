package measurement;

/** Stand-in for GMS measurement's delayed task (does not schedule anything here). */
public final class RetryTask {
    public final TriggerRegistrar registrar;
    public final MeasurementService service;
    public final int kind;

    public RetryTask(TriggerRegistrar registrar, MeasurementService service, int kind) {
        this.registrar = registrar;
        this.service = service;
        this.kind = kind;
    }

    public void schedule(long delayMillis) {
    }
}
