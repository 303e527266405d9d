package app;

/** Stand-in for the measurement interpreter's scope: evaluator holds its Evaluator. */
public class InterpreterScope {
    public Object evaluator;
}
