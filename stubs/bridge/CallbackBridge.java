package bridge;

/** Stand-in for a merged library callback (kind, target). */
public final class CallbackBridge {
    public final int kind;
    public final Object target;

    public CallbackBridge(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
