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
        VpnTunnelService svc = service;
        if (svc.status != 3 || svc.pendingStatusTask != this) {
            return;
        }
        TProxyService proxy = svc.proxyService;
        try {
            long[] stats = proxy != null ? proxy.getStats() : null;
            // hev-socks5-tunnel counts tx packets, tx bytes, rx packets, rx bytes. The bytes since the
            // last reading a second ago are the speed; maxRxSpeed/maxTxSpeed keep the session's highest,
            // which the session report sends as max_rx_speed/max_tx_speed.
            if (stats != null && stats.length >= 4) {
                svc.txBytes = stats[1];
                svc.rxBytes = stats[3];
                svc.maxTxSpeed = Math.max(svc.maxTxSpeed, svc.txBytes - svc.txSnapshot);
                svc.maxRxSpeed = Math.max(svc.maxRxSpeed, svc.rxBytes - svc.rxSnapshot);
                svc.txSnapshot = svc.txBytes;
                svc.rxSnapshot = svc.rxBytes;
            }
        } catch (Throwable t) {
            SentryLogcatAdapter.w("VpnTunnelService", "TProxyGetStats", t);
        }
        svc.refreshTrafficNotification();
        svc.runnableHandler.postDelayed(this, 1000L);
    }
}
