/*
 * Runs deferred MainActivity work selected by an action code, mostly by forwarding to one activity
 * method. It reads and writes shared activity state: startUrlLoaded, pendingStart, vpnStatus,
 * webAppReady and socksProxy. Actions 4 and 5 consume the same pendingStart slot, so whichever
 * runs first starts the task and the other finds null. Several codes share behaviour (3 and 9
 * fetch connection info; 7, 12 and 14 push the VPN status). Action 13 re-posts action 7 through
 * the activity's main handler, so the status push runs after the current message.
 */
package app.vbox;

import android.content.Intent;
import android.os.RemoteException;
import android.widget.Toast;

import java.net.InetSocketAddress;

import storage.ServerCache;
import io.sentry.android.core.SentryLogcatAdapter;
import net.ProxyTask;
import runtime.AppRuntime;

import org.json.JSONObject;

/**
 * Worker for deferred MainActivity UI/lifecycle tasks.
 */
public final class MainActivityTask implements Runnable {

    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: { // flushPendingDeeplink
                activity.flushPendingDeeplink();
                return;
            }
            case 1: { // Mirror check timeout
                // The guard keeps this timeout from reloading the page once a mirror check has
                // already loaded the start URL.
                if (!activity.startUrlLoaded) {
                    SentryLogcatAdapter.w("MainActivity", "Mirror check timed out, forcing default load");
                    activity.loadStartUrl(1, null);
                }
                return;
            }
            case 2: { // requestNotificationPermission
                if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // The activity receives the outcome in onRequestPermissionsResult with request
                    // code 101.
                    activity.requestPermissions(
                            new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                            101);
                }
                return;
            }
            case 3: { // fetchConnectionInfo
                activity.fetchConnectionInfo(null);
                return;
            }
            case 4: { // executePendingStart
                VpnStartTask task = activity.pendingStart;
                if (task != null) {
                    // The slot is cleared before run, so a later action 4 or 5 cannot start the
                    // same task twice; a task that throws is not retried either.
                    activity.pendingStart = null;
                    task.run();
                }
                return;
            }
            case 5: { // Safety trigger
                if (activity.pendingStart != null) {
                    SentryLogcatAdapter.w("MainActivity", "Safety trigger: executing pending start task after timeout");
                    VpnStartTask task = activity.pendingStart;
                    activity.pendingStart = null;
                    task.run();
                }
                return;
            }
            case 6: { // pushObservatoryPingsToWeb
                activity.pushObservatoryPingsToWeb();
                return;
            }
            case 7: { // pushVpnStatus(force=true)
                activity.pushVpnStatus(true);
                return;
            }
            case 8: { // showTestToast
                Toast.makeText(activity, "test", Toast.LENGTH_SHORT).show();
                return;
            }
            case 9: { // fetchConnectionInfo
                activity.fetchConnectionInfo(null);
                return;
            }
            case 10: { // maybeRestartUnifiedXrayAfterAssetsDownloaded
                try {
                    // The restart happens only when smart connection is on, the service is bound
                    // and the server cache is not empty; otherwise nothing runs.
                    boolean isSmart = GenericWrapper.getInstance().isSmartConnectionEnabled();
                    if (isSmart) {
                        IVpnTunnelService service = AppRuntime.getInstance().service;
                        if (service != null) {
                            String serversJson = ServerCache.getCachedServers(activity);
                            if (serversJson != null && !serversJson.isEmpty()) {
                                // A RemoteException from the service is logged as a warning and
                                // does not reach the caller.
                                boolean result = service.ensureXrayRunning(serversJson);
                                SentryLogcatAdapter.d("MainActivity", "maybeRestartUnifiedXrayAfterAssetsDownloaded: ensureUnifiedXray ok=" + result);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    SentryLogcatAdapter.w("MainActivity", "maybeRestartUnifiedXrayAfterAssetsDownloaded", e);
                }
                return;
            }
            case 11: { // toggleVpn
                // Status 3 or 2 stops the VPN; any other status tells the web app "ui_toggle" and
                // brings the existing activity to the front.
                if (activity.vpnStatus == 3 || activity.vpnStatus == 2) {
                    activity.handleVpnAction("stop", null);
                } else {
                    try {
                        JSONObject payload = new JSONObject().put("action", "ui_toggle");
                        activity.dispatchToWebApp("VPN", payload);
                    } catch (Exception e) {
                    }
                    Intent intent = new Intent(activity, MainActivity.class);
                    // REORDER_TO_FRONT reuses a running MainActivity instead of stacking a new
                    // one; NEW_TASK allows the start from a non-activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                }
                return;
            }
            case 12: { // pushVpnStatus(force=true)
                activity.pushVpnStatus(true);
                return;
            }
            case 13: { // Bind the service and sync the status
                try {
                    AppRuntime.getInstance().bind(activity);
                    // The service is bound first so that status sync and connection info read from
                    // the service.
                    activity.syncStatusFromService();
                    activity.fetchConnectionInfo(null);
                    // The status is pushed only once the web app has reported ready, otherwise the
                    // message would be lost.
                    if (activity.webAppReady) {
                        activity.mainHandler.post(new MainActivityTask(activity, 7)); // pushVpnStatus
                    }
                } catch (Exception e) {
                }
                return;
            }
            case 14: { // pushVpnStatus(force=true)
                activity.pushVpnStatus(true);
                return;
            }
            default: { // handleNetworkTransportChanged (debounced)
                try {
                    if (activity.vpnStatus == 3
                            && activity.socksProxy != null) {
                        // The cast assumes the proxy address is an InetSocketAddress.
                        InetSocketAddress address = (InetSocketAddress) activity.socksProxy.address();
                        final String host = address.getHostString();
                        final int port = address.getPort();

                        // An empty or missing host falls back to the loopback address 127.0.0.1.
                        final String proxyHost = (host == null || host.isEmpty()) ? "127.0.0.1" : host;

                        if (port > 0) {
                            SentryLogcatAdapter.i("VPNBOX_NET",
                                    "statica refresh after network transport change (debounced)");

                            // ProxyTask does network work, so it runs on its own thread; any
                            // Throwable in this branch is swallowed.
                            new Thread(new ProxyTask(
                                    activity, proxyHost, port,1)).start();
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
