package app;

/** Stand-in for the measurement interpreter's scope under this name: executor is its evaluator. */
public class AssetFetchTask {
    public Object executor;
}
