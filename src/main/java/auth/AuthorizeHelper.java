/*
 * Looks up a server id in the cached servers JSON array and returns true only when the matching
 * entry's mode is "balancer", in any case. A missing id, an empty cache, no match or unparsable
 * JSON all give false.
 */
package auth;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import io.sentry.android.core.SentryLogcatAdapter;
import storage.ServerCache;

/**
 * Gate for the observatory pings: only a session whose server is a "balancer" entry of the cached
 * servers list gets them.
 */
public final class AuthorizeHelper {
    private AuthorizeHelper() {}

    public static boolean isAuthorized(Context context, String serverId) {
        if (serverId == null || serverId.isEmpty()) return false;
        String json = ServerCache.getCachedServers(context);
        if (json == null || json.isEmpty()) return false;
        try {
            JSONArray servers = new JSONArray(json);
            for (int i = 0; i < servers.length(); i++) {
                JSONObject s = servers.optJSONObject(i);
                if (s == null) continue;
                String sid = s.optString("id");
                // optString returns "" for an absent key, so the id comes from "id", then
                // "server_id", then "link". For example, {"link":"x","mode":"Balancer"} matches
                // "x" and returns true.
                if (sid.isEmpty()) sid = s.optString("server_id");
                if (sid.isEmpty()) sid = s.optString("link");
                // The first matching entry decides; later entries with the same id are not
                // checked.
                if (serverId.equals(sid)) {
                    return "balancer".equalsIgnoreCase(s.optString("mode", ""));
                }
            }
        } catch (Exception e) {
            SentryLogcatAdapter.w("AuthorizeHelper", "isAuthorized", e);
        }
        return false;
    }
}
