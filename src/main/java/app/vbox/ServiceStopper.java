package app.vbox;

/**
 * Stops a ServerTestService by removing its foreground notification and then stopping the service.
 * Mode 0 lets any exception propagate to the caller; every other mode swallows it.
 */
public final class ServiceStopper implements Runnable {
    public final int mode;
    public final ServerTestService service;

    public ServiceStopper(ServerTestService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.service.stopForeground(true);
                this.service.stopSelf();
                return;
            default:
                try {
                    this.service.stopForeground(true);
                    this.service.stopSelf();
                    return;
                } catch (Exception unused) {
                    return;
                }
        }
    }
}
