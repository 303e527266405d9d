/*
 * Each of the three network callbacks does the same two steps in order: checkSystemVpn on the held
 * MainActivity, then MainActivity.scheduleNetworkRecheck with that activity. The callback keeps no
 * state of its own and never reads the Network or capabilities arguments.
 */
package app.vbox;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Перепроверка состояния VPN в {@link MainActivity} при любой смене сети.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    public final MainActivity activity;

    public NetworkChangeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        activity.checkSystemVpn();
        MainActivity.scheduleNetworkRecheck(activity);
    }

    @Override
    public void onLost(Network network) {
        activity.checkSystemVpn();
        MainActivity.scheduleNetworkRecheck(activity);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        activity.checkSystemVpn();
        MainActivity.scheduleNetworkRecheck(activity);
    }
}
