package storage;

import android.content.Context;

/** The servers JSON array that MainActivity caches from the page's last VPN start or switch. */
public final class ServerCache {
    private ServerCache() {}

    public static String getCachedServers(Context context) {
        return context.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE)
                .getString("unified_servers_json_cache", null);
    }
}
