package scheduling;

import app.vbox.TProxyService;
import app.vbox.VpnTunnelService;
import io.sentry.android.core.b0_2;

/** While the tunnel is connected: reads its traffic counters every second and refreshes the notification. */
public final class PendingStatusTask implements Runnable {
    public final VpnTunnelService service;

    public PendingStatusTask(VpnTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        VpnTunnelService svc = service;
        if (svc.status != 3 || svc.pendingStatusTask != this) {
            return;
        }
        TProxyService proxy = svc.proxyService;
        try {
            long[] stats = proxy != null ? proxy.getStats() : null;
            // hev-socks5-tunnel counts tx packets, tx bytes, rx packets, rx bytes.
            if (stats != null && stats.length >= 4) {
                svc.txPackets = stats[0];
                svc.txBytes = stats[1];
                svc.rxPackets = stats[2];
                svc.rxBytes = stats[3];
            }
        } catch (Throwable t) {
            b0_2.x("VpnTunnelService", "TProxyGetStats", t);
        }
        svc.refreshTrafficNotification();
        svc.runnableHandler.postDelayed(this, 1000L);
    }
}
