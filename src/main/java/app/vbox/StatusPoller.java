/*
 * Reposts itself to the activity's main handler one second later only while vpnStatus is 2 both
 * before and after syncing, so any other status ends the chain.
 */
package app.vbox;

/**
 * VPN 状态轮询器：状态为 2 时从服务同步状态，仍为 2 则每秒继续轮询。
 */
public final class StatusPoller implements Runnable {
    public final MainActivity activity;
    public StatusPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.vpnStatus == 2) {
            activity.syncStatusFromService();
            // 状态未变则继续轮询
            if (activity.vpnStatus == 2) {
                activity.mainHandler.postDelayed(this, 1000L);
            }
        }
    }
}
