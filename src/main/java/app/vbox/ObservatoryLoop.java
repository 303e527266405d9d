package app.vbox;

import android.os.Handler;

import io.sentry.android.core.SentryLogcatAdapter;

import status.TunnelStatus;

public final class ObservatoryLoop implements Runnable {
    public final MainActivity activity;

    public ObservatoryLoop(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public void run() {
        MainActivity mainActivity = this.activity;
        Handler handler = mainActivity.mainHandler;
        try {
            int i = mainActivity.vpnStatus;
            if (i == 3) {
                if (mainActivity.isTunnelAvailable()) {
                    SentryLogcatAdapter.d("MainActivity", "observatory loop tick: connected (balancer), pushing");
                    mainActivity.pushObservatoryPingsToWeb();
                } else {
                    SentryLogcatAdapter.d("MainActivity", "observatory loop tick: skip (session not mode balancer)");
                }
                handler.postDelayed(this, 30000L);
                return;
            }
            // The loop stops rescheduling itself once not connected
            SentryLogcatAdapter.d("MainActivity", "observatory loop tick skipped: status=".concat(TunnelStatus.name(i)));
        } catch (Exception e) {
            SentryLogcatAdapter.w("MainActivity", "observatory push loop", e);
            handler.postDelayed(this, 30000L);
        }
    }
}
