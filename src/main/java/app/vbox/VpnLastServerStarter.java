/*
 * Quick-connects to a saved server once the VPN service binding reports connected. The config
 * string serves three roles: it is the raw id resolved against the cached servers, the source for
 * a legacy Xray config, and the id passed to startTunnel. server.first and server.extra are passed
 * through unchanged. The legacy path asks LibXray for one free port, decodes its Base64 JSON
 * reply, builds a config for that port, stops any running instance and starts the tunnel.
 */
package app.vbox;

import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;

import storage.ServerCache;

import com.google.android.gms.internal.measurement.XrayConfigBuilder;

import java.nio.charset.StandardCharsets;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

import runtime.AppRuntime;

/**
 * Runs once when the service connects. It tries the unified path with the cached servers and
 * otherwise starts a legacy tunnel on a free port. It always unregisters itself afterwards.
 */
public final class VpnLastServerStarter implements ServiceConnectionCallback {

    public final Context context;
    public final String config;
    public final ServerProfile server;

    public VpnLastServerStarter(Context context, String config, ServerProfile server) {
        this.context = context;
        this.config = config;
        this.server = server;
    }

    @Override
    public final void onServiceConnected() {
        try {
            IVpnTunnelService svc = AppRuntime.getInstance().service;
            if (svc == null) {
                // With no bound service there is nothing to start, and the finally still
                // unregisters this listener.
                return;
            }

            String serversJson = ServerCache.getCachedServers(this.context);
            boolean done = false;
            // The unified path needs both the cached servers and the config to be non-empty.
            if (serversJson != null && !serversJson.isEmpty()
                    && this.config != null && !this.config.isEmpty()) {
                try {
                    // Only a true result from ensureXrayRunning leads to the port lookup; false
                    // falls through to legacy.
                    if (svc.ensureXrayRunning(serversJson)) {
                        String lookupId = ConnectActivity.resolveServerId(this.config, null, serversJson);
                        // A null or empty resolved id falls back to the raw config string.
                        if (lookupId == null || lookupId.isEmpty()) {
                            lookupId = this.config;
                        }
                        int port = svc.getPortForServerId(lookupId);
                        if (port >= 0) {
                            svc.startTunnel(null, port, this.server.first, this.server.extra, lookupId);
                            done = true;
                            io.sentry.android.core.SentryLogcatAdapter.d("VpnLastServerStarter", "unified quick connect: port=" + port + " id=" + lookupId);
                        } else {
                            io.sentry.android.core.SentryLogcatAdapter.w("VpnLastServerStarter", "unified: no port for lookupId=" + lookupId + ", fallback legacy");
                        }
                    }
                } catch (RemoteException e) {
                    // A RemoteException anywhere in the unified attempt also falls back to legacy.
                    io.sentry.android.core.SentryLogcatAdapter.w("VpnLastServerStarter", "unified path", e);
                }
            }
            if (done) {
                return;
            }

            String resp = LibXray.getFreePorts(1);
            if (resp == null) {
                io.sentry.android.core.SentryLogcatAdapter.e("VpnLastServerStarter", "getFreePorts null, cannot start legacy");
                return;
            }
            byte[] decoded = Base64.decode(resp, Base64.DEFAULT);
            String json = new String(decoded, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            // The reply is read as data.ports. If data is absent, the next call throws, and the
            // outer catch logs it.
            JSONArray ports = obj.optJSONObject("data").optJSONArray("ports");
            if (ports != null && ports.length() != 0) {
                // Only the first port is used, as the SOCKS port for both the built config and
                // startTunnel.
                int socksPort = ports.getInt(0);
                // A config starting with "{" goes through XrayConfigBuilder.fromJson. Anything else,
                // including null, goes through XrayConfigBuilder.fromLink.
                String finalConfig = (this.config != null && this.config.startsWith("{"))
                        ? XrayConfigBuilder.fromJson(socksPort, this.config)
                        : XrayConfigBuilder.fromLink(socksPort, this.config);
                // A failure to stop a running instance is ignored, and the legacy tunnel is
                // started anyway.
                try {
                    if (svc.isRunning()) {
                        svc.stopXray();
                    }
                } catch (RemoteException ignored) {
                }
                svc.startTunnel(finalConfig, socksPort, this.server.first, this.server.extra, this.config);
                io.sentry.android.core.SentryLogcatAdapter.d("VpnLastServerStarter", "legacy quick connect socksPort=" + socksPort);
                return;
            }
            io.sentry.android.core.SentryLogcatAdapter.e("VpnLastServerStarter", "no ports from LibXray");
        } catch (Throwable t) {
            io.sentry.android.core.SentryLogcatAdapter.e("VpnLastServerStarter", "startVpnWithSavedServer", t);
        } finally {
            // Every path, including the early returns and caught errors, unregisters this
            // listener, so it runs at most once per registration.
            AppRuntime.getInstance().removeListener(this);
        }
    }

}
