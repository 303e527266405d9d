/*
 * A BroadcastReceiver with two separate uses, chosen by the constructor. Kind 0 holds a
 * MeasurementRuntime and turns two measurement actions into tasks on its scheduler, logging
 * warnings for null intents, null actions and unknown actions. Kind 1 holds a VpnToggleTileService
 * and copies the tunnel status in the "status" extra onto its Quick Settings tile. If the intent
 * is null or any step throws, kind 1 falls back to the service's own updateTile.
 */
package app.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;

import com.google.android.gms.internal.measurement.s8;

import app.vbox.R;
import app.vbox.VpnToggleTileService;
import status.TunnelStatus;
import tasks.IndexedRunnable;

public final class StatusReceiver extends BroadcastReceiver {
    /**
     * 0 for the measurement runtime and 1 for the tile service. onReceive treats every value other
     * than 0 as the tile case.
     */
    public final int kind;
    /**
     * Cast in onReceive according to kind, so kind and target must always be set together, as the
     * two constructors do.
     */
    public final Object target;

    public StatusReceiver(MeasurementRuntime runtime) {
        this.kind = 0;
        this.target = runtime;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                MeasurementRuntime runtime = (MeasurementRuntime) this.target;
                if (intent == null) {
                    Logger logger = runtime.logger;
                    MeasurementRuntime.checkNotNull(logger);
                    logger.warning.log("App receiver called with null intent");
                    break;
                } else {
                    String action = intent.getAction();
                    if (action == null) {
                        Logger actionLogger = runtime.logger;
                        MeasurementRuntime.checkNotNull(actionLogger);
                        actionLogger.warning.log("App receiver called with null action");
                        break;
                    } else {
                        // hash codes of the TRIGGERS_AVAILABLE and BATCHES_AVAILABLE actions
                        int hashCode = action.hashCode();
                        // A hash match is confirmed with equals, because different strings can
                        // share a hash. A matching hash paired with a different string falls
                        // through to the unknown-action warning.
                        if (hashCode != -1928239649) {
                            if (hashCode == 1279883384 && action.equals("com.google.android.gms.measurement.BATCHES_AVAILABLE")) {
                                Logger batchLogger = runtime.logger;
                                MeasurementRuntime.checkNotNull(batchLogger);
                                batchLogger.verbose.log("[sgtm] App Receiver notified batches are available");
                                Scheduler scheduler = runtime.scheduler;
                                MeasurementRuntime.checkNotNull(scheduler);
                                // The batch task receives this receiver, while the trigger task
                                // below receives the runtime.
                                scheduler.post(new IndexedRunnable(9, this));
                                break;
                            }
                        } else if (action.equals("com.google.android.gms.measurement.TRIGGERS_AVAILABLE")) {
                            s8.a();
                            // When the flag is off, the action is dropped without any log entry,
                            // not even the unknown-action warning.
                            if (!runtime.config.isEnabled(null, ConfigFlags.TRIGGER_NOTIFICATIONS)) {
                                break;
                            }
                            Logger triggerLogger = runtime.logger;
                            MeasurementRuntime.checkNotNull(triggerLogger);
                            triggerLogger.verbose.log("App receiver notified triggers are available");
                            Scheduler triggerScheduler = runtime.scheduler;
                            MeasurementRuntime.checkNotNull(triggerScheduler);
                            triggerScheduler.post(new IndexedRunnable(10, runtime));
                            break;
                        }
                        Logger unknownLogger = runtime.logger;
                        MeasurementRuntime.checkNotNull(unknownLogger);
                        unknownLogger.warning.log("App receiver called with unknown action");
                    }
                }
                break;
            default:
                VpnToggleTileService vpnToggleTileService = (VpnToggleTileService) this.target;
                if (intent == null) {
                    vpnToggleTileService.updateTile();
                    break;
                } else {
                    try {
                        // getIntExtra returns -1 when the extra is missing. The code is turned
                        // into a status name through TunnelStatus, and any exception from that or
                        // from the tile calls is handled by the catch.
                        String state = TunnelStatus.name(TunnelStatus.fromCode(intent.getIntExtra("status", -1)));
                        Tile qsTile = vpnToggleTileService.getQsTile();
                        // A null tile means nothing is changed and no fallback runs.
                        if (qsTile != null) {
                            // Only "connected" and "connecting" count as active. For example,
                            // "connecting" gives STATE_ACTIVE, the label "VPN ON" and the
                            // closed-lock icon, and any other name gives the inactive, open-lock
                            // form.
                            boolean connected = "connected".equals(state);
                            boolean active = true;
                            if (!connected && !"connecting".equals(state)) {
                                active = false;
                            }
                            qsTile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                            qsTile.setLabel(active ? "VPN ON" : "VPN OFF");
                            qsTile.setIcon(Icon.createWithResource(vpnToggleTileService, active ? R.drawable.ic_lock_closed : R.drawable.ic_lock_open));
                            // The state, label and icon changes above only take effect once
                            // updateTile pushes them.
                            qsTile.updateTile();
                            break;
                        }
                    } catch (Throwable e) {
                        // Any failure falls back to the service's own updateTile, so the tile is
                        // still refreshed.
                        vpnToggleTileService.updateTile();
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Kind 1 constructor. It is the only way to get the tile-status behaviour.
     */
    public StatusReceiver(VpnToggleTileService vpnToggleTileService) {
        this.kind = 1;
        this.target = vpnToggleTileService;
    }
}
