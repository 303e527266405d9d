/*
 * AbstractComponent subtype that can only be built around a MeasurementRuntime, and that makes
 * dispatchTask final with the same scheduler check so subclasses cannot replace it.
 */
package app.measurement;

public abstract class ProxyBase extends AbstractComponent {
    @Override // app.measurement.AbstractComponent
    public final void dispatchTask() {
        // host is always a MeasurementRuntime here, because the only constructor passes one to
        // super.
        Scheduler scheduler = ((MeasurementRuntime) this.host).scheduler;
        MeasurementRuntime.checkNotNull(scheduler);
        scheduler.checkOnWorkerThread();
    }

    public ProxyBase(MeasurementRuntime runtime) {
        super(runtime);
    }
}
