package io.sentry;

import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in for Sentry 7.x SpotlightIntegration (absent from io.sentry:sentry 8.x); j = options, k = logger. */
public class SpotlightIntegration {
    public SentryOptions j;
    public ILogger k;

    public static HttpURLConnection e(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        return connection;
    }

    public static void a(HttpURLConnection connection) {
        connection.disconnect();
    }
}
