package poll;

import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;

import app.vbox.ConnectActivity;
import app.vbox.IVpnTunnelService;
import app.vbox.VpnStateListener;
import runtime.AppRuntime;
import status.TunnelStatus;

/**
 * Last step of a connect (unified or legacy): polls the bound tunnel service until it reports
 * connected, then tells the listeners and closes ConnectActivity. Past the deadline (elapsed
 * realtime) the attempt counts as failed.
 */
public final class ConnectWaitTask implements Runnable {
    public final ConnectActivity activity;
    public final long deadline;
    public final Handler handler;

    public ConnectWaitTask(ConnectActivity activity, long deadline, Handler handler) {
        this.activity = activity;
        this.deadline = deadline;
        this.handler = handler;
    }

    @Override
    public final void run() {
        int status = 0;
        try {
            IVpnTunnelService service = AppRuntime.getInstance().service;
            if (service != null) {
                status = TunnelStatus.fromCode(service.getStatus());
            }
        } catch (RemoteException e) {
            ConnectActivity.logError("getStatus while waiting for CONNECTED", e);
        }
        if (status == 3) {
            ConnectActivity.logInfo("VPN CONNECTED");
            for (VpnStateListener l : ConnectActivity.vpnListeners) {
                l.onVpnConnected();
            }
            activity.clearStateAndFinish();
        } else if (SystemClock.elapsedRealtime() >= deadline) {
            ConnectActivity.logInfo("❌ VPN not CONNECTED in time, status=" + TunnelStatus.name(status));
            ConnectActivity.notifyVpnDisconnected();
            activity.clearStateAndFinish();
        } else {
            handler.postDelayed(this, 350L);
        }
    }
}
