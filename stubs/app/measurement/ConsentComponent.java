package app.measurement;

/** Stand-in for the measurement library's consent component: its core and the delayed consent task. */
public class ConsentComponent {
    public Object core;
    public DelayedTask consentTask;
}
