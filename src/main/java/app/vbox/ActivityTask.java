/*
 * Runs one of two jobs picked by kind, with the fields reused between them. For kind 0 it starts
 * the VPN tunnel for ConnectActivity through the service held by AppRuntime, then polls for the
 * connected state with ConnectWaitTask on the main looper. For any other kind it logs a
 * server_test_started analytics event and starts ServerTestService in the foreground with the
 * server list. Before starting, it installs an ActivityCallback as the ServerTestManager result
 * sink. Any failure while starting the tunnel reports a disconnect and finishes the activity; an
 * analytics failure is only logged, and the test still starts.
 */
package app.vbox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONArray;

import poll.ConnectWaitTask;
import runtime.AppRuntime;

public final class ActivityTask implements Runnable {
    /**
     * Set only by the constructors: 0 for a tunnel start, 1 for a server test; run treats every
     * non-zero value as a server test.
     */
    public final int kind;
    public final ComponentActivity activity;
    public final String address;
    /**
     * Port for kind 0, test batch size for kind 1.
     */
    public final int portOrBatchSize;
    public final Object config;
    public final String reportKey;
    public final String serverIdOrTrigger;

    /**
     * For kind 0, portOrBatchSize holds the port, config holds a ServerProfile, reportKey holds the
     * display name, and serverIdOrTrigger holds the server id.
     */
    public ActivityTask(ConnectActivity activity, String address, int port, ServerProfile config, String displayName, String serverId) {
        this.kind = 0;
        this.activity = activity;
        this.address = address;
        this.portOrBatchSize = port;
        this.config = config;
        this.reportKey = displayName;
        this.serverIdOrTrigger = serverId;
    }

    /**
     * The JSONArray of servers is stored in config, and the trigger label goes in
     * serverIdOrTrigger.
     */
    public ActivityTask(MainActivity activity, String domain, String reportKey, JSONArray servers, String trigger, int batchSize) {
        this.kind = 1;
        this.activity = activity;
        this.address = domain;
        this.reportKey = reportKey;
        this.config = servers;
        this.serverIdOrTrigger = trigger;
        this.portOrBatchSize = batchSize;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ConnectActivity connectActivity = (ConnectActivity) this.activity;
                String host = this.address;
                int port = this.portOrBatchSize;
                ServerProfile serverConfig = (ServerProfile) this.config;
                String displayName = this.reportKey;
                String serverId = this.serverIdOrTrigger;
                try {
                    // A finishing activity gets no tunnel; its state is cleared instead.
                    if (connectActivity.isFinishing()) {
                        connectActivity.clearStateAndFinish();
                    } else {
                        IVpnTunnelService tunnelService = AppRuntime.getInstance().service;
                        // If AppRuntime holds no service, nothing can be started, so the failure
                        // is reported as a disconnect.
                        if (tunnelService == null) {
                            ConnectActivity.logInfo("❌ VPN сервис недоступен после подготовки конфига");
                            ConnectActivity.notifyVpnDisconnected();
                            connectActivity.clearStateAndFinish();
                        } else {
                            tunnelService.startTunnel(host, port, serverConfig.first, displayName, serverId);
                            // The server id is sent only when non-empty, and a failure here is
                            // only logged, so the connection attempt goes on.
                            if (serverId != null && !serverId.isEmpty()) {
                                try {
                                    tunnelService.setServerId(serverId);
                                    ConnectActivity.logInfo("Server ID set: ".concat(serverId));
                                } catch (Exception e) {
                                    ConnectActivity.logError("Failed to set server ID", e);
                                }
                            }
                            ConnectActivity.logInfo("Запрос на подключение TUN (legacy), ждём CONNECTED…");
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The deadline uses elapsedRealtime, which is monotonic, so clock
                            // changes cannot shorten it. For example, at 100000 ms the deadline is
                            // 130000 ms, and the first check runs 350 ms later.
                            long deadline = SystemClock.elapsedRealtime() + 30000L;
                            handler.postDelayed(new ConnectWaitTask(connectActivity, deadline, handler), 350L);
                        }
                    }
                } catch (Throwable e) {
                    ConnectActivity.logError("Ошибка при запуске туннеля", e);
                    ConnectActivity.notifyVpnDisconnected();
                    connectActivity.clearStateAndFinish();
                }
                break;
            }
            default: {
                MainActivity mainActivity = (MainActivity) this.activity;
                JSONArray servers = (JSONArray) this.config;
                String domain = this.address;
                String key = this.reportKey;
                SentryLogcatAdapter.d("MainActivity",
                        "Starting server test with: domain=" + domain + ", reportKey=" + key + ", servers="
                        + servers.length());
                int serverCount = servers.length();
                try {
                    FirebaseAnalytics analytics = io.sentry.config.AnalyticsHelper.getAnalytics(mainActivity);
                    if (analytics != null) {
                        Bundle bundle = new Bundle();
                        String trigger = this.serverIdOrTrigger;
                        // A null trigger is sent as "unknown" so the event always has this field.
                        bundle.putString("triggered_by", trigger == null ? "unknown" : trigger);
                        bundle.putInt("server_count", serverCount);
                        String deviceId = io.sentry.config.AnalyticsHelper.getDeviceId(mainActivity);
                        if (deviceId != null) {
                            bundle.putString("device_id", deviceId);
                        }
                        analytics.logEvent("server_test_started", bundle);
                    }
                } catch (Throwable e) {
                    SentryLogcatAdapter.w("FirebaseAnalytics", "logServerTestStarted failed", e);
                }
                // The result sink is installed before the service is started, so it is already in
                // place when the service runs.
                ServerTestManager.getInstance().resultSink = new ActivityCallback(mainActivity, 3);
                Intent intent = new Intent(mainActivity, ServerTestService.class);
                intent.setAction("ms.f2p.vbox.action.START_TEST");
                // The list is passed as its JSON string because an Intent extra cannot hold a
                // JSONArray.
                intent.putExtra("servers", servers.toString());
                intent.putExtra("domain", domain);
                intent.putExtra("batch_size", this.portOrBatchSize);
                // The report_key and user_ip extras are added only when non-null, so the receiver
                // sees them as absent rather than null.
                if (key != null) {
                    intent.putExtra("report_key", key);
                }
                String userIp = MainActivity.userIp;
                if (userIp != null) {
                    intent.putExtra("user_ip", userIp);
                }
                // A foreground-service start requires the service to call startForeground soon
                // after it starts, or the system stops it.
                mainActivity.startForegroundService(intent);
                SentryLogcatAdapter.d("MainActivity", "ServerTestService started");
                break;
            }
        }
    }
}
