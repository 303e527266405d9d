/*
 * Resumes a connection that ConnectActivity deferred until the tunnel service was ready.
 * awaitingVpn is cleared before the start so a repeated notification does not connect twice.
 */
package app.vbox;

public final class ConnectReadyCallback implements ServiceConnectionCallback {
    public final ConnectActivity activity;

    public ConnectReadyCallback(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected() {
        ConnectActivity.logInfo("VPN сервис готов, продолжаем подключение");
        if (this.activity.pendingServer != null && this.activity.awaitingVpn) {
            this.activity.awaitingVpn = false;
            this.activity.startVpnConnection(this.activity.pendingServer);
        }
    }
}
