package util;

/** Joins a base URL and a path that starts with "/", as in "https://host" + "/versions.json". */
public final class Urls {
    private Urls() {}

    public static String append(String base, String path) {
        return base + path;
    }
}
