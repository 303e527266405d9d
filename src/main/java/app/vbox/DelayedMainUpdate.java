/*
 * When run, calls pushVpnStatus(false) on the MainActivity given at construction.
 */
package app.vbox;

public final class DelayedMainUpdate implements Runnable {
    public final MainActivity activity;

    public DelayedMainUpdate(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.pushVpnStatus(false);
    }

}
