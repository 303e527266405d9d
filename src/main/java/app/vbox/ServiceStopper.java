package app.vbox;

import android.app.Service;

public final class ServiceStopper implements Runnable {
    public final int mode;
    public final ServerTestService service;

    public ServiceStopper(ServerTestService serverTestService, int i) {
        this.mode = i;
        this.service = serverTestService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                int i = ServerTestService.DEFAULT_VALUE;
                Service service = this.service;
                service.stopForeground(true);
                service.stopSelf();
                return;
            default:
                int i2 = ServerTestService.DEFAULT_VALUE;
                Service service2 = this.service;
                try {
                    service2.stopForeground(true);
                    service2.stopSelf();
                    return;
                } catch (Exception unused) {
                    return;
                }
        }
    }
}
