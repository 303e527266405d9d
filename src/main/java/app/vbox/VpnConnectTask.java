/*
 * Runs in two steps selected by action. Step 0 binds AppRuntime to the VPN service, blocks up to
 * 8000 ms for the bind, and reposts itself as step 1 on the UI thread. Step 1 schedules a
 * ConnectRetryTask if the service is still missing; otherwise it tries unified mode first. In
 * unified mode it asks for a port for the resolved server id, starting the instance from
 * ConnectActivity.pendingServersJson if needed, and starts the tunnel on that port with a
 * ConnectWaitTask polling for up to 30 s. With no port it stops the unified instance and hands off
 * to a legacy connect thread.
 */
package app.vbox;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import io.sentry.android.replay.JobRunnable;

import poll.ConnectWaitTask;

import runtime.AppRuntime;

/**
 * Шаг 0 — bind к VPN-сервису, затем запуск туннеля на UI-потоке (unified-режим или legacy).
 */
public final class VpnConnectTask implements Runnable {

    public final int action;
    public final ConnectActivity activity;
    /**
     * server.second is the raw id that is resolved into a lookup id, and server.first is passed
     * through to startTunnel.
     */
    public final ServerProfile server;

    public VpnConnectTask(ConnectActivity activity, ServerProfile server, int action) {
        this.action = action;
        this.activity = activity;
        this.server = server;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                try {
                    // Финальный bind к VPN-сервису и ожидание подключения.
                    AppRuntime.getInstance().bind(activity.getApplicationContext());
                    AppRuntime.getInstance().awaitBound(8000L);
                } catch (Throwable t) {
                    ConnectActivity.logError("await VPN bind", t);
                }
                // Step 1 is posted even when the bind or the wait failed, because it handles a
                // still-missing service by scheduling a retry.
                activity.runOnUiThread(new VpnConnectTask(activity, server, 1));
                break;
            }
            default: {
                    if (activity.isFinishing()) {
                        return;
                    }
                    IVpnTunnelService svc = AppRuntime.getInstance().service;
                    if (svc == null) {
                        ConnectActivity.logInfo("VPN сервис ещё не готов, ждём соединение");
                        // ConnectRetryTask action 0 only acts while this flag is true. It retries
                        // once after 450 ms and does not reschedule if the service is still
                        // missing.
                        activity.awaitingVpn = true;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new ConnectRetryTask(activity, 0), 450L);
                        return;
                    }
                    // While this is true, any Throwable in this block reports a disconnect and
                    // closes the screen. It is cleared once control passes to the wait task or the
                    // legacy thread.
                    boolean finishOnFailure = true;
                    try {
                        IVpnTunnelService service = AppRuntime.getInstance().service;
                        String serversJson = ConnectActivity.pendingServersJson;
                        // An empty pendingServerId counts as no known id, so later code can decide
                        // by null alone.
                        String knownServerId = (ConnectActivity.pendingServerId != null && !ConnectActivity.pendingServerId.isEmpty()) ? ConnectActivity.pendingServerId : null;

                        String resolved = ConnectActivity.resolveServerId(server.second, knownServerId, serversJson);
                        // An empty resolution falls back to the raw id in server.second.
                        String effectiveLookupId = resolved.isEmpty() ? server.second : resolved;

                        boolean unifiedActive = false;
                        // -1 means no port, and getPortForServerId results below 0 are treated the
                        // same way.
                        int port = -1;
                        RemoteException ipcError = null;
                        if (service != null) {
                            try {
                                unifiedActive = service.isRunning();
                            } catch (RemoteException e) {
                                ipcError = e;
                            }

                            // The port is only requested while the unified instance
                            // reports running.
                            if (unifiedActive) {
                                try {
                                    port = service.getPortForServerId(effectiveLookupId);
                                } catch (RemoteException e) {
                                    ipcError = e;
                                }
                            }

                            // IPC errors are only logged. A failed isRunning leaves unifiedActive
                            // false and a failed port query leaves port at -1, and both lead into
                            // the start attempt below.
                            if (ipcError != null) {
                                ConnectActivity.logError("unified IPC", ipcError);
                                ipcError = null;
                            }
                        }

                        // Запускаем Unified Xray, если он не активен или нет порта, а serversJson задан
                        if ((!unifiedActive || port < 0) && service != null && serversJson != null && !serversJson.isEmpty()) {
                            // The servers JSON starts the instance, but the port is looked up by
                            // effectiveLookupId. On RemoteException, values assigned before the
                            // throw are kept.
                            try {
                                service.ensureXrayRunning(serversJson);
                                unifiedActive = service.isRunning();
                                port = service.getPortForServerId(effectiveLookupId);
                            } catch (RemoteException e) {
                                ConnectActivity.logError("ensureUnifiedXray", e);
                            }
                        }

                        // For example, a running instance that returns port 10808 takes this
                        // branch, while a port of -1 falls through to legacy.
                        if (unifiedActive && port >= 0) {
                            ConnectActivity.logInfo("Unified mode: TProxy → port " + port + " lookupId=" + effectiveLookupId);
                            // A known server id takes precedence over the lookup id as the id given
                            // to the service.
                            String displayIdForService = knownServerId != null ? knownServerId : effectiveLookupId;
                            // No config is passed in unified mode, only the port from the unified
                            // instance.
                            AppRuntime.getInstance().service.startTunnel(
                                    null,
                                    port,
                                    server.first,
                                    ConnectActivity.pendingDisplayName,
                                    displayIdForService
                            );
                            // The server id set here follows the same rule as displayIdForService.
                            // A failure is logged and does not stop the wait.
                            if (knownServerId != null && !knownServerId.isEmpty()) {
                                try {
                                    AppRuntime.getInstance().service.setServerId(knownServerId);
                                } catch (Exception e) {
                                    ConnectActivity.logError("Failed to set server ID", e);
                                }
                            } else {
                                try {
                                    AppRuntime.getInstance().service.setServerId(effectiveLookupId);
                                } catch (Exception e) {
                                    ConnectActivity.logError("Failed to set server ID", e);
                                }
                            }
                            ConnectActivity.logInfo("Запрос на подключение TUN (unified), ждём CONNECTED…");
                            // Ошибки дальше не закрывают экран.
                            finishOnFailure = false;
                            Handler mainH = new Handler(Looper.getMainLooper());
                            // The deadline is measured on elapsedRealtime, 30000 ms from now, and
                            // the first check runs 350 ms later on the main looper.
                            long deadline = SystemClock.elapsedRealtime() + 30000L;
                            mainH.postDelayed(new ConnectWaitTask(activity, deadline, mainH),
                                    350L);
                            return;
                        }

                        if (unifiedActive && port < 0) {
                            ConnectActivity.logInfo("⚠️ Unified без порта для lookupId=" + effectiveLookupId
                                    + " — пробуем legacy");
                        }

                        // unifiedActive can only be true here when port is below 0.
                        if (unifiedActive) {
                            try {
                                ConnectActivity.logInfo("Stopping unified Xray before legacy tunnel");
                                service.stopXray();
                            } catch (RemoteException e) {
                                ConnectActivity.logError("stopUnifiedXray", e);
                            }
                        }

                        // Ошибки дальше не закрывают экран.
                        finishOnFailure = false;
                        // The legacy path gets the raw pendingServerId rather than knownServerId,
                        // so it may receive null or an empty string.
                        new Thread(new JobRunnable(activity, server, ConnectActivity.pendingDisplayName, ConnectActivity.pendingServerId, 1), "connect-legacy").start();
                    } catch (Throwable e) {
                        // The finally makes sure the screen closes on an early failure even if
                        // logging or the disconnect notification throws.
                        try {
                            ConnectActivity.logError("Ошибка при запуске туннеля", e);
                            ConnectActivity.notifyVpnDisconnected();
                        } finally {
                            if (finishOnFailure) {
                                activity.clearStateAndFinish();
                            }
                        }
                    }
                    break;
            }
        }
    }

}
