/*
 * Reacts to the tunnel service connecting. It carries out a stop the activity queued earlier and
 * pulls the current status from the service. When a server list is cached, it also starts a
 * background bootstrap thread with that JSON.
 */
package app.vbox;

import storage.ServerCache;
import runtime.AppRuntime;
import app.tasks.TaskRunnable2;

/**
 * 服务连接回调：同步状态，并在有地址时启动 unified-xray-bootstrap 线程。
 */
public final class MainServiceListener implements ServiceConnectionCallback {
    public final MainActivity activity;

    public MainServiceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected() {
        if (MainActivity.debugTraceEnabled) {
            activity.logBridge("[NativeApp]", "service connected");
        }
        // 处理待处理的停止操作
        if (activity.pendingStop && AppRuntime.getInstance().service != null) {
            // pendingStop is cleared even if stopTunnel throws. When no service exists yet, the
            // flag stays set for a later connection.
            try { AppRuntime.getInstance().service.stopTunnel(); } catch (Exception ignored) {}
            activity.pendingStop = false;
        }
        activity.syncStatusFromService();

        String serversJson = ServerCache.getCachedServers(activity);
        // With no cached servers, only the status sync above happens and no bootstrap thread starts.
        if (serversJson == null || serversJson.isEmpty()) {
            return;
        }

        new Thread(new TaskRunnable2(12, serversJson), "unified-xray-bootstrap").start();
    }
}
