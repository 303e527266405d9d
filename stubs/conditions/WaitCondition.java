package conditions;

/** Stand-in for core-splashscreen's KeepOnScreenCondition: the splash stays while shouldWait() is true. */
public interface WaitCondition {
    boolean shouldWait();
}
