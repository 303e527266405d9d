package app.vbox;

import service.ServiceLocator;

/**
 * One-shot callback: it refreshes the tunnel service once connected, then unregisters itself.
 */
public final class TunnelStopCallback implements ServiceConnectionCallback {
    public final int kind;

    public TunnelStopCallback(int i) {
        this.kind = i;
    }

    @Override
    public final void onServiceConnected() {
        switch (this.kind) {
            case 0:
                // Refresh failures are swallowed so that the removal below always runs.
                try {
                    if (ServiceLocator.getInstance().service != null) {
                        ((ITunnelService) ServiceLocator.getInstance().service).refresh();
                    }
                } catch (Throwable th) {
                }
                ServiceLocator.getInstance().removeCallback(this);
                return;
            default:
                try {
                    if (ServiceLocator.getInstance().service != null) {
                        ((ITunnelService) ServiceLocator.getInstance().service).refresh();
                    }
                } catch (Throwable th2) {
                }
                ServiceLocator.getInstance().removeCallback(this);
                return;
        }
    }
}
