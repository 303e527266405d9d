/*
 * One preference-change listener serves two unrelated targets, and the constructor's kind decides
 * which branch handles each change and what the target is cast to. With kind 0 the target is a
 * consent component, and a change to a consent-string key schedules its delayed consent task 500
 * ms out. With any other kind the target is the tunnel service. A change to either
 * smart-connection key stops the shared Xray manager and asks the core service to sync state. Only
 * if Xray had been running does it restart from cached servers, and it schedules a retry on
 * success.
 */
package app.measurement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Objects;

import checks.Preconditions;

import app.vbox.UnifiedXrayManager;
import app.vbox.VpnTunnelService;
import app.vbox.XrayCoreService;

import org.json.JSONArray;


public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Selects the branch in onSharedPreferenceChanged: 0 is the consent branch and every other
     * value is the tunnel branch.
     */
    public final int kind;
    public final Object target;

    public PrefsChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (this.kind) {
            case 0:
                ConsentComponent consentComponent = (ConsentComponent) this.target;
                MeasurementCore core = (MeasurementCore) consentComponent.core;
                MeasurementConfig config = core.config;
                MeasurementLogger logger = core.logger;
                // With the flag enabled, the other TCF keys also trigger a consent update
                if (!config.isEnabled(null, ConfigFlags.EXTENDED_TCF_KEYS) ? Objects.equals(key, "IABTCF_TCString") : Objects.equals(key, "IABTCF_TCString") || Objects.equals(key, "IABTCF_gdprApplies") || Objects.equals(key, "IABTCF_EnableAdvertiserConsentMode")) {
                    MeasurementCore.checkInitialized(logger);
                    logger.verbose.log("IABTCF_TCString change picked up in listener.");
                    DelayedTask task = consentComponent.consentTask;
                    Preconditions.checkNotNull(task);
                    // The work is deferred through the task by 500 ms rather than done inside the
                    // listener callback.
                    task.schedule(500L);
                    return;
                }
                return;
            default:
                if (!"smart_connection_enabled".equals(key) && !"smart_connection_config".equals(key)) {
                    return;
                }
                io.sentry.android.core.SentryLogcatAdapter.d("VpnTunnelService", "Smart setting changed: " + key);
                // This is read before stopXray so that the restart decision reflects the state
                // before the stop.
                boolean wasRunning = UnifiedXrayManager.getInstance().running;
                UnifiedXrayManager.getInstance().stopXray();
                Context context = (VpnTunnelService) this.target;
                Intent intent = new Intent(context.getApplicationContext(), XrayCoreService.class);
                intent.setAction("ms.f2p.vbox.XrayCore.SYNC_STATE");
                context.getApplicationContext().startService(intent);
                if (wasRunning) {
                    String cached = storage.ServerCache.getCachedServers(context);
                    // A null or empty cache leaves nothing to restart from, so the method returns
                    // with Xray stopped.
                    if (cached != null && !cached.isEmpty()) {
                        try {
                            com.google.android.gms.internal.measurement.FlaggedValue parsed = UnifiedXrayManager.parseServersJson(cached);
                            // An empty server array is handled like a missing cache, and the
                            // parsed flag is passed through to ensureRunning unchanged.
                            if (((JSONArray) parsed.value).length() > 0) {
                                boolean ok = UnifiedXrayManager.getInstance().ensureRunning((JSONArray) parsed.value, parsed.flag);
                                io.sentry.android.core.SentryLogcatAdapter.d("VpnTunnelService", "Smart setting: restarted unified Xray ok=" + ok);
                                // scheduleRetry runs only when the restart reports success; a
                                // false result just returns after logging.
                                if (ok) {
                                    ((VpnTunnelService) this.target).scheduleRetry();
                                    return;
                                }
                                return;
                            }
                            return;
                        } catch (Exception e) {
                            io.sentry.android.core.SentryLogcatAdapter.e("VpnTunnelService", "Smart setting: restart unified from cache failed", e);
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
