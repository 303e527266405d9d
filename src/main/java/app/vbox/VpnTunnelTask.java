/*
 * Runs one VpnTunnelService action chosen by mode: 0 schedules a retry, 1 stops the proxy after
 * the tunnel, 2 asks XrayCoreService to sync its state, 3 stops the service, and any other value
 * handles a stop command. Only the sync path checks conditions, first without a lock and then
 * under XrayCoreService.sLock.
 */
package app.vbox;

import android.content.Intent;

import io.sentry.android.core.SentryLogcatAdapter;

import status.TunnelStatus;

public final class VpnTunnelTask implements Runnable {
    public final int mode;
    public final VpnTunnelService service;

    public VpnTunnelTask(VpnTunnelService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.service.scheduleRetry();
                break;
            case 1:
                try {
                    TProxyService proxyService = this.service.proxyService;
                    if (proxyService != null) {
                        // A failed proxy stop is only logged, so the task never throws.
                        proxyService.stopXrayAfterTunnel();
                    }
                } catch (Exception e) {
                    SentryLogcatAdapter.e("VpnTunnelService", "Error during proxy disconnect", e);
                }
                break;
            case 2:
                // Nothing is sent when the service status is 2 through 5, a stop was requested, or
                // the unified manager is not running.
                if (service.status == 2 || service.status == 3 || service.status == 4 || service.status == 5 || XrayCoreService.sStopRequested || !UnifiedXrayManager.getInstance().running) {
                    break;
                }
                // sStopRequested is checked again under sLock, because a stop can be requested
                // after the unlocked check.
                synchronized (XrayCoreService.sLock) {
                    if (!XrayCoreService.sStopRequested) {
                        // Under the lock, the static status code is mapped through TunnelStatus
                        // and checked against the same 2-to-5 range, together with the manager's
                        // running flag.
                        int unifiedTunnelState = TunnelStatus.fromCode(VpnTunnelService.statusCode);
                        boolean tunnelBusy = unifiedTunnelState == 2 || unifiedTunnelState == 3 || unifiedTunnelState == 4 || unifiedTunnelState == 5;
                        if (!tunnelBusy && UnifiedXrayManager.getInstance().running) {
                            Intent intent = new Intent(service.getApplicationContext(), XrayCoreService.class);
                            intent.setAction("ms.f2p.vbox.XrayCore.SYNC_STATE");
                            // startService can throw, for example on background-start limits, so a
                            // failure is only logged.
                            try {
                                service.getApplicationContext().startService(intent);
                            } catch (Exception e) {
                                SentryLogcatAdapter.w("XrayCoreService", "onUnifiedReady startService", e);
                            }
                        }
                    }
                }
                break;
            case 3:
                this.service.stopSelf();
                break;
            default:
                this.service.handleStopCommand();
                break;
        }
    }
}
