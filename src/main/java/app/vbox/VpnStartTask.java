/*
 * Runs one of two jobs, chosen by type. Type 0 reports connection info to the web app. It checks
 * whether the tunnel service is up and knows its SOCKS port, looks up the external IP through that
 * port, through the app proxy or directly, and dispatches a "connection_info" VPN message; it
 * clears activity.connectionFetchInProgress on every path. Any other type starts a connection from
 * the request JSON. It sets VPN status 2 for TargetScope.APP, schedules the status poll,
 * pre-starts Xray when a servers list is present, and hands a link or a config to ConnectActivity.
 */
package app.vbox;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.sentry.android.core.SentryLogcatAdapter;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import runtime.AppRuntime;
import status.TunnelStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VpnStartTask implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final JSONObject request;

    public VpnStartTask(MainActivity activity, JSONObject request, int type) {
        this.type = type;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                // The flag is held locally so the finally block clears it on every path, including
                // the early return and thrown exceptions.
                final AtomicBoolean fetch = activity.connectionFetchInProgress;
                try {
                    int port = -1;
                    boolean serviceRunning = false;
                    // туннель поднят, но SOCKS-порт ещё неизвестен
                    boolean early = false;
                    try {
                        // Without a service object, the running state comes from
                        // activity.systemVpnActive and port stays -1; with a service, only status
                        // 2 counts as running.
                        if (AppRuntime.getInstance().service == null) {
                            serviceRunning = activity.systemVpnActive;
                        } else if (AppRuntime.getInstance().service.getStatus() == 2) {
                            serviceRunning = true;
                            try {
                                port = AppRuntime.getInstance().service.getSocksPort();
                                // A port of 0 or below while the service runs is the case the
                                // early branch handles.
                                early = port <= 0;
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Instead of an IP lookup, this sends a placeholder with socks_pending set and
                    // schedules MainActivityTask 9 after 800 ms.
                    if (early) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject = jsonObject.put("ip", JSONObject.NULL);
                            jsonObject = jsonObject.put("ip_error", JSONObject.NULL);
                            Object savedUserIp = MainActivity.userIp;
                            // user_ip repeats the last directly looked-up address, or JSON null if
                            // none has been recorded.
                            Object userIp = savedUserIp != null ? savedUserIp : JSONObject.NULL;
                            jsonObject = jsonObject.put("user_ip", userIp);
                            jsonObject = jsonObject.put("host", "127.0.0.1");
                            jsonObject = jsonObject.put("port", JSONObject.NULL);
                            jsonObject = jsonObject.put("vpn", true);
                            jsonObject = jsonObject.put("socks_pending", true);
                            activity.putNativeState(jsonObject, true, true, activity.socksProxy != null, request);
                            activity.dispatchToWebApp("WebApp", new JSONObject().put("type", "VPN").put("action", "connection_info").put("data", jsonObject));
                        } catch (JSONException e) {
                        }
                        activity.mainHandler.postDelayed(new MainActivityTask(activity, 9), 800L);
                        return;
                    }

                    // Запрашиваем внешний IP: через SOCKS туннеля, через прокси приложения или напрямую
                    boolean useTunnelSocks = serviceRunning && port > 0;
                    String ip;
                    String ipError;
                    try {
                        Proxy proxy = activity.socksProxy;
                        if (!useTunnelSocks && proxy != null && proxy.address() instanceof InetSocketAddress) {
                            port = ((InetSocketAddress) proxy.address()).getPort();
                        }
                        boolean viaProxy = useTunnelSocks || proxy != null;
                        // Proxied lookups get 12-second connect and read timeouts, direct ones 5
                        // seconds.
                        long timeout = viaProxy ? 12 : 5;
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        builder.connectTimeout(timeout, TimeUnit.SECONDS);
                        builder.readTimeout(timeout, TimeUnit.SECONDS);
                        if (useTunnelSocks) {
                            builder.proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)));
                        } else if (proxy != null) {
                            builder.proxy(proxy);
                        }
                        OkHttpClient client = builder.build();
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(activity.getGeoIpCheckUrl());
                        Request httpRequest = requestBuilder.build();
                        Response response = client.newCall(httpRequest).execute();
                        ResponseBody body;
                        // A non-2xx response or a missing body yields an error such as "HTTP 503"
                        // and no IP; the status code is still readable after close.
                        if (!response.isSuccessful() || (body = response.body()) == null) {
                            response.close();
                            ipError = "HTTP " + response.code();
                            ip = null;
                        } else {
                            // A body without an "ip" field gives a null IP and no error.
                            ip = new JSONObject(body.string()).optString("ip", null);
                            // Only direct lookups update the shared MainActivity.userIp, which
                            // later reports show as user_ip.
                            if (!viaProxy && ip != null) {
                                MainActivity.userIp = ip;
                            }
                            ipError = null;
                        }
                    } catch (Throwable t) {
                        // Any failure, including timeouts, I/O errors and bad JSON, leaves ip null
                        // and puts the message in ip_error, which can itself be null.
                        ip = null;
                        ipError = t.getMessage();
                    }

                    try {
                        Proxy proxy = activity.socksProxy;
                        // The report counts as VPN when either the tunnel runs or the app proxy is
                        // set.
                        boolean vpnComposite = serviceRunning || proxy != null;
                        JSONObject jsonObject = new JSONObject();
                        Object ipValue = ip == null ? JSONObject.NULL : ip;
                        Object savedUserIp = MainActivity.userIp;
                        JSONObject data = jsonObject.put("ip", ipValue)
                                .put("ip_error", ipError == null ? JSONObject.NULL : ipError)
                                .put("user_ip", savedUserIp == null ? JSONObject.NULL : savedUserIp)
                                .put("host", "127.0.0.1")
                                .put("port", port > 0 ? Integer.valueOf(port) : JSONObject.NULL)
                                .put("vpn", vpnComposite);
                        activity.putNativeState(data, serviceRunning, vpnComposite, proxy != null, request);
                        int status = activity.vpnStatus;
                        SentryLogcatAdapter.d("MainActivity", "connection_info: ip=" + ip + " vpnComposite=" + vpnComposite
                                + " tunnel=" + serviceRunning + " socksSnap=" + (proxy != null)
                                + " status=" + (status != 0 ? TunnelStatus.name(status) : "?")
                                + " webReq=" + (request != null ? request.toString() : "null"));
                        activity.dispatchToWebApp("WebApp", new JSONObject().put("type", "VPN").put("action", "connection_info").put("data", data));
                    } catch (JSONException e) {
                    }
                } finally {
                    fetch.set(false);
                }
                return;
            }
            default: {
                SentryLogcatAdapter.d("MainActivity", "startTask running...");
                TargetScope scope = TargetScope.APP;
                // The status is set and the poll scheduled first, so they take effect even if the
                // start below fails or takes no branch.
                activity.setVpnStatus(2, scope);
                activity.mainHandler.postDelayed(activity.statusPollTask, 2000L);
                String preflightServersJson = null;

                // Предварительный запуск Xray до ConnectActivity
                try {
                    JSONArray servers = request.optJSONArray("servers");
                    if (servers != null) preflightServersJson = servers.toString();
                    IVpnTunnelService service = AppRuntime.getInstance().service;
                    // Pre-flight runs only with a service object and a non-empty servers list, and
                    // its failures are only logged so the start continues.
                    if (service != null && preflightServersJson != null && !preflightServersJson.isEmpty()) {
                        SentryLogcatAdapter.d("MainActivity", "pre-flight ensureUnifiedXray (Xray до ConnectActivity)");
                        service.ensureXrayRunning(preflightServersJson);
                    }
                } catch (Throwable t) {
                    SentryLogcatAdapter.w("MainActivity", "pre-flight ensureUnifiedXray", t);
                }

                String link = request.optString("link", null);
                String subtitle = request.optString("subtitle", null);
                String serverId = request.optString("server_id", null);
                // The server id falls back from server_id to id and then to the link itself;
                // resolveServerId then gets the final say, given the link (or "" when it is
                // absent) and the servers JSON.
                if (serverId == null || serverId.isEmpty()) {
                    serverId = request.optString("id", null);
                }
                if (serverId == null || serverId.isEmpty()) {
                    serverId = link;
                }
                JSONArray servers = request.optJSONArray("servers");
                String serversJson = null;
                if (servers != null) {
                    serversJson = servers.toString();
                }
                serverId = ConnectActivity.resolveServerId((link != null ? link : ""), serverId, serversJson);
                String vpnName = request.optString("name", null);
                String logMsg;
                // A non-empty link wins over config; with neither, or with a config that is not a
                // JSON object, no connection is started.
                if (link != null && !link.isEmpty()) {
                    logMsg = "Starting ConnectActivity with URL, server_id=" + serverId + ", name=" + vpnName;
                    SentryLogcatAdapter.d("MainActivity", logMsg);
                    // Each start is logged through logVpnConnect with the resolved server id
                    // before ConnectActivity is called.
                    io.sentry.config.AnalyticsHelper.logVpnConnect(activity, serverId);
                    ConnectActivity.startVpnWithVless(activity, link, subtitle, serverId, vpnName, serversJson);
                } else if (request.has("config")) {
                    logMsg = "Starting ConnectActivity with JSON, server_id=" + serverId + ", name=" + vpnName;
                    SentryLogcatAdapter.d("MainActivity", logMsg);
                    JSONObject config = request.optJSONObject("config");
                    if (config != null) {
                        io.sentry.config.AnalyticsHelper.logVpnConnect(activity, serverId);
                        ConnectActivity.startVpnWithJson(activity, config.toString(), subtitle, serverId, vpnName, serversJson);
                    }
                }
                return;
            }
        }
    }
}
