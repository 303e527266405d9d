package scheduling;

import app.vbox.TProxyService;
import app.vbox.VpnTunnelService;
import io.sentry.android.core.SentryLogcatAdapter;

/**
 * While the tunnel is connected: reads its traffic counters every second, keeps the highest speeds and
 * refreshes the notification.
 */
public final class PendingStatusTask implements Runnable {
    public final VpnTunnelService service;

    public PendingStatusTask(VpnTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.status != 3 || service.pendingStatusTask != this) {
            return;
        }
        TProxyService proxy = service.proxyService;
        try {
            long[] stats = proxy != null ? proxy.getStats() : null;
            // hev-socks5-tunnel counts tx packets, tx bytes, rx packets, rx bytes. The bytes since the
            // last reading a second ago are the speed; maxRxSpeed/maxTxSpeed keep the session's highest,
            // which the session report sends as max_rx_speed/max_tx_speed.
            if (stats != null && stats.length >= 4) {
                service.txBytes = stats[1];
                service.rxBytes = stats[3];
                service.maxTxSpeed = Math.max(service.maxTxSpeed, service.txBytes - service.txSnapshot);
                service.maxRxSpeed = Math.max(service.maxRxSpeed, service.rxBytes - service.rxSnapshot);
                service.txSnapshot = service.txBytes;
                service.rxSnapshot = service.rxBytes;
            }
        } catch (Throwable t) {
            SentryLogcatAdapter.w("VpnTunnelService", "TProxyGetStats", t);
        }
        service.refreshTrafficNotification();
        service.runnableHandler.postDelayed(this, 1000L);
    }
}
