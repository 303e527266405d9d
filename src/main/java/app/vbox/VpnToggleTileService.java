/*
 * A Quick Settings tile that shows and toggles the tunnel. It reads the status from the service
 * held by AppRuntime and shows the tile as active when the status is connected or connecting. A
 * tap starts the last tunnel when the tile is off and stops the tunnel when it is on. While the
 * tile is listening, it registers for "onStatusChange" broadcasts tagged with this package's
 * category so the tile can be redrawn.
 */
package app.vbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import tunnel.VpnTunnelController;
import app.measurement.StatusReceiver;
import runtime.AppRuntime;
import status.TunnelStatus;

public class VpnToggleTileService extends TileService {
    public static final int DEFAULT_FLAGS = 0;
    public final StatusReceiver receiver = new StatusReceiver(this);
    public boolean listening = false;

    public final void updateTile() {
        Tile tile = getQsTile();
        // getQsTile is null when the tile is not bound, e.g. outside the listening window, so the
        // update is skipped.
        if (tile == null) return;
        String status = currentStatus();
        boolean connected = "connected".equals(status) || "connecting".equals(status);

        tile.setState(connected ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(connected ? "VPN ON" : "VPN OFF");
        tile.setIcon(Icon.createWithResource(this, connected ? R.drawable.ic_lock_closed : R.drawable.ic_lock_open));
        tile.updateTile();
    }

    public static String currentStatus() {
        // The status falls back to "disconnected" when no service is bound or when any call
        // throws, so the tile then shows OFF.
        String status = "disconnected";
        try {
            IVpnTunnelService svc = AppRuntime.getInstance().service;
            if (svc != null) status = TunnelStatus.name(TunnelStatus.fromCode(svc.getStatus()));
        } catch (Throwable ignore) {}
        return status;
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        // Binding here lets the first updateTile see the service once the connection completes.
        // Failures are ignored, and the tile then shows the fallback status.
        try { AppRuntime.getInstance().bind(this); } catch (Throwable ignore) {}
        IntentFilter filter = new IntentFilter("onStatusChange");
        try { filter.addCategory(getPackageName()); } catch (Throwable ignore) {}
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the receiver is registered as not exported, so only
                // broadcasts from this app can reach it.
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
            listening = true;
        } catch (Throwable ignore) {}
        updateTile();
    }

    @Override
    public final void onClick() {
        super.onClick();
        try {
            String status = currentStatus();
            boolean connected = "connected".equals(status) || "connecting".equals(status);
            if (!connected) {
                VpnTunnelController.startLast(this);
            } else {
                IVpnTunnelService svc = AppRuntime.getInstance().service;
                if (svc != null) svc.stopTunnel();
                else {
                    // No service is bound yet, so a TunnelStopCallback listener is added to
                    // AppRuntime before binding starts.
                    AppRuntime.getInstance().addListener(new TunnelStopCallback(0));
                    AppRuntime.getInstance().bind(this);
                }
            }
        } catch (Throwable t) {
        }
        // Asks the system to put the tile back into the listening state, so the receiver and the
        // tile refresh after the toggle.
        try { requestListeningState(this, new ComponentName(this, VpnToggleTileService.class)); } catch (Throwable ignore) {}
        updateTile();
    }

    @Override
    public final void onStopListening() {
        super.onStopListening();
        // The flag keeps unregisterReceiver from running for a receiver that was never registered,
        // which would throw.
        if (listening) {
            try { unregisterReceiver(receiver); } catch (Throwable ignore) {}
            listening = false;
        }
    }
}
