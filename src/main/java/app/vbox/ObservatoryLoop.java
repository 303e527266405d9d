package app.vbox;

import android.os.Handler;

import io.sentry.android.core.SentryLogcatAdapter;

import status.TunnelStatus;

/**
 * Self-rescheduling tick on the activity's main handler. While the tunnel status is 3, which the
 * log calls connected, it pushes observatory ping data to the web app every 30 seconds. With any
 * other status it logs and stops.
 */
public final class ObservatoryLoop implements Runnable {
    public final MainActivity activity;

    public ObservatoryLoop(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public void run() {
        Handler handler = activity.mainHandler;
        try {
            int status = activity.vpnStatus;
            if (status == 3) {
                if (activity.isTunnelAvailable()) {
                    SentryLogcatAdapter.d("MainActivity", "observatory loop tick: connected (balancer), pushing");
                    activity.pushObservatoryPingsToWeb();
                } else {
                    SentryLogcatAdapter.d("MainActivity", "observatory loop tick: skip (session not mode balancer)");
                }
                // Reposts itself even when the push was skipped, so a later tick can push once the
                // tunnel becomes available.
                handler.postDelayed(this, 30000L);
                return;
            }
            // The loop stops rescheduling itself once not connected
            SentryLogcatAdapter.d("MainActivity", "observatory loop tick skipped: status=".concat(TunnelStatus.name(status)));
        } catch (Exception e) {
            SentryLogcatAdapter.w("MainActivity", "observatory push loop", e);
            // An exception also reschedules the tick, so a single failure does not end the loop.
            handler.postDelayed(this, 30000L);
        }
    }
}
