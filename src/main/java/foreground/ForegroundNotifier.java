package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;

import app.vbox.DownloadService;
import app.vbox.ServerTestService;
import app.vbox.XrayCoreService;

/**
 * Foreground start with the service type the manifest declares (dataSync), which API 34 requires.
 * Each service keeps its own notification id: tunnel 1, Xray ready 2, server test 101, download 1337.
 */
public final class ForegroundNotifier {
    private ForegroundNotifier() {}

    public static void startForeground(Service service, Notification notification) {
        int id = service instanceof XrayCoreService ? 2
                : service instanceof ServerTestService ? 101
                : service instanceof DownloadService ? 1337 : 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            service.startForeground(id, notification);
        }
    }

    /** API 29+: the tunnel is not metered itself; the system goes by the networks beneath it. */
    public static void configure(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
