package app;

/** Stand-in for the measurement interpreter's scope: executor is its evaluator. */
public class InterpreterScope {
    public Object executor;
}
