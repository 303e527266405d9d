/*
 * Mirrors network availability from ConnectivityManager into ConnectActivity.networkAvailable.
 * onAvailable sets it true and onLost sets it false, so the flag follows the most recent event.
 */
package app.vbox;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectActivity activity;

    public NetworkStateCallback(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {
        activity.networkAvailable = true;
        ConnectActivity.logInfo("Сеть доступна");
    }

    @Override
    public final void onLost(Network network) {
        activity.networkAvailable = false;
        ConnectActivity.logInfo("Сеть потеряна");
    }
}
