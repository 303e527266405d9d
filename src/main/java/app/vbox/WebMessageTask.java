/*
 * Runs WebAppBridge work, chosen by action code. Action 0 parses a web message of the form
 * {channel, payload} and routes it: "android_ready" marks the web app ready, "geo_ip_endpoint"
 * stores geo endpoints, and "action" dispatches by payload type to a MainActivity handler. Any
 * other action opens a share chooser with the message text. The shared activity state it changes
 * includes webAppReady, lastDispatchedStatus, rayId and two static flags.
 */
package app.vbox;

import android.content.Intent;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Unified worker for WebAppBridge background tasks, switched by action code.
 */
public final class WebMessageTask implements Runnable {

    public final int action;
    public final WebAppBridge bridge;
    public final String message;

    public WebMessageTask(WebAppBridge bridge, String message, int action) {
        this.action = action;
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: { // postMessage logic
                MainActivity act = bridge.activity;
                SentryLogcatAdapter.d("MainActivity", "Message from web: " + message);
                try {
                    JSONObject wrapper = new JSONObject(message);
                    String channel = wrapper.optString("channel");
                    JSONObject payload = wrapper.optJSONObject("payload");
                    if ("android_ready".equals(channel)) {
                        // Resetting lastDispatchedStatus to 0 makes the forced push resend the
                        // current status; the queued frame and deep link are flushed only after
                        // the web app can receive them.
                        act.webAppReady = true;
                        act.lastDispatchedStatus = 0;
                        act.pushVpnStatus(true);
                        act.flushPendingFrame();
                        act.flushPendingDeeplink();
                    } else if ("geo_ip_endpoint".equals(channel)) {
                        // The check URL comes from the top level or from payload.url, and the base
                        // from payload.base or else payload.api_url.
                        String url = wrapper.optString("url", null);
                        String base = null;
                        if (payload != null) {
                            if (url == null || url.isEmpty()) url = payload.optString("url", null);
                            base = payload.optString("base", null);
                            if (base == null || base.isEmpty()) base = payload.optString("api_url", null);
                        }
                        if (base != null && !base.isEmpty()) act.saveGeoApiBaseUrl(base);
                        // With no explicit URL, the check URL comes from the base minus one
                        // trailing slash plus "/ip", so "host/api/" becomes "host/api/ip".
                        if (url != null && !url.isEmpty()) act.saveGeoIpCheckUrl(url);
                        else if (base != null && !base.isEmpty()) act.saveGeoIpCheckUrl(base.replaceAll("/$", "") + "/ip");
                    } else if ("action".equals(channel) && payload != null) {
                        // A first "action" message also counts as readiness, in case
                        // "android_ready" never arrived.
                        if (!act.webAppReady) {
                            act.webAppReady = true;
                            act.lastDispatchedStatus = 0;
                            act.pushVpnStatus(true);
                            act.flushPendingFrame();
                            act.flushPendingDeeplink();
                        }
                        String type = payload.optString("type");
                        String actionStr = payload.optString("action");
                        JSONObject data = payload.optJSONObject("data");
                        String rayId = payload.optString("ray_id", null);
                        // A ray id at the payload level takes precedence over one inside data; an
                        // empty id keeps the previous one.
                        if (rayId != null && !rayId.isEmpty()) act.rayId = rayId;
                        else if (data != null) {
                            rayId = data.optString("ray_id", null);
                            if (rayId != null && !rayId.isEmpty()) act.rayId = rayId;
                        }
                        if (MainActivity.debugTraceEnabled) {
                            SentryLogcatAdapter.d("CodeBoxTrace", "IN  [" + (act.rayId != null ? act.rayId : "NO_ID") + "] " + type + ":" + actionStr);
                        }
                        if (data != null) {
                            // Each flag changes only when its key is present; a non-numeric value
                            // keeps the current setting through the optInt default.
                            if (data.has("_debug")) MainActivity.debugTraceEnabled = data.optInt("_debug", MainActivity.debugTraceEnabled ? 1 : 0) == 1;
                            if (data.has("_stopVpnOnExit")) MainActivity.stopServiceOnDestroy = data.optInt("_stopVpnOnExit", MainActivity.stopServiceOnDestroy ? 1 : 0) == 1;
                        }
                        // Locale.ROOT keeps upper-casing the same on every device, so "vpn" always
                        // matches "VPN", even under a Turkish locale.
                        if (type != null) type = type.toUpperCase(Locale.ROOT);
                        // Types that match no branch are ignored without a log entry.
                        if ("VPN".equals(type)) act.handleVpnAction(actionStr, data);
                        else if ("PURCHASE".equals(type) || "CONVERSION".equals(type)) act.handlePurchaseIntent(actionStr, data);
                        else if ("BOX".equals(type)) act.handleCreateBox(actionStr, data);
                        else if ("BROWSER".equals(type)) act.handleOpenAction(actionStr, data);
                        else if ("INSTALL".equals(type) || "DOWNLOAD".equals(type)) act.handleInstallAction(type, data);
                        else if ("CANCEL_DOWNLOAD".equals(type)) {
                            Intent cancelIntent = new Intent(act, DownloadService.class);
                            cancelIntent.setAction("ms.f2p.vbox.CANCEL_DOWNLOAD");
                            act.startService(cancelIntent);
                            act.logBridge("[Download]", "Cancel requested");
                        } else if ("VIDEO".equals(type)) act.handleVideoAction(data);
                        else if ("SYSTEM".equals(type)) act.handleSystemAction(actionStr, data);
                    }
                } catch (Exception e) {
                    // Malformed JSON and exceptions thrown by any handler are only logged, so one
                    // bad message does not stop later ones.
                    SentryLogcatAdapter.e("MainActivity", "Failed to handle message from web", e);
                }
                break;
            }
            default: { // shareText logic
                MainActivity act = bridge.activity;
                try {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, message);
                    share.setType("text/plain");
                    // The chooser lets the user pick the target app; a failure to start it is
                    // reported through logBridge.
                    act.startActivity(Intent.createChooser(share, "Share VPNBOX"));
                } catch (Exception e) {
                    act.logBridge("ShareError", e.getMessage());
                }
                break;
            }
        }
    }
}
