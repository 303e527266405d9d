package app.vbox;

import runtime.AppRuntime;

/**
 * One-shot callback: it stops the tunnel once the service is connected, then unregisters itself.
 */
public final class TunnelStopCallback implements ServiceConnectionCallback {
    public final int kind;

    public TunnelStopCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onServiceConnected() {
        switch (this.kind) {
            case 0:
                // Stop failures are swallowed so that the removal below always runs.
                try {
                    if (AppRuntime.getInstance().service != null) {
                        AppRuntime.getInstance().service.stopTunnel();
                    }
                } catch (Throwable th) {
                }
                AppRuntime.getInstance().removeListener(this);
                return;
            default:
                try {
                    if (AppRuntime.getInstance().service != null) {
                        AppRuntime.getInstance().service.stopTunnel();
                    }
                } catch (Throwable th2) {
                }
                AppRuntime.getInstance().removeListener(this);
                return;
        }
    }
}
