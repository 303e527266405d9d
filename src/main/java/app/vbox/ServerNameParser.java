/*
 * Derives a display name from a server string. It takes the text after the first '#', otherwise
 * "Server-" plus the host between '@' and the next ':' with dots turned into dashes, otherwise
 * "DefaultServer".
 */
package app.vbox;

import android.os.Handler;
import android.os.Looper;

public final class ServerNameParser {
    public static final ServerNameParser instance;

    static {
        ServerNameParser parser = new ServerNameParser();
        new okhttp3.OkHttpClient();
        new Object();
        new Handler(Looper.getMainLooper());
        instance = parser;
    }

    public static String parseServerName(String server) {
        try {
            int hashIndex = server.indexOf("#");
            if (hashIndex != -1) return server.substring(hashIndex + 1);
            int at = server.indexOf("@");
            // The colon search starts at '@', so a port colon is found even when a colon comes
            // earlier in the string.
            int colon = server.indexOf(":", at);
            return (at != -1 && colon != -1) ? "Server-" + server.substring(at + 1, colon).replace(".", "-") : "DefaultServer";
        } catch (Exception e) {
            return "DefaultServer";
        }
    }
}
