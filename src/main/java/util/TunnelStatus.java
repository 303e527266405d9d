package util;

/** Joins a base URL and a path that starts with "/", as in "https://host" + "/versions.json". */
public final class TunnelStatus {
    private TunnelStatus() {}

    public static String append(String base, String path) {
        return base + path;
    }
}
