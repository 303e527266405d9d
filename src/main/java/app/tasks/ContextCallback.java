package app.tasks;

/**
 * App callbacks merged under one class, chosen by kind: 13 holds the running VpnTunnelService for
 * UnifiedXrayManager (target). onProgress reports server-test progress (done, total, failed); a
 * listener overrides it.
 */
public class ContextCallback implements Runnable {
    public final int kind;
    public final Object target;

    public ContextCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onProgress(int done, int total, int failed) {
    }

    @Override
    public void run() {
    }
}
