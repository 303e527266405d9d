package io.sentry;

import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in for Sentry 7.x SpotlightIntegration (absent from io.sentry:sentry 8.x), with its options and logger. */
public class SpotlightIntegration {
    public SentryOptions options;
    public ILogger logger;

    public static HttpURLConnection createConnection(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        return connection;
    }

    public static void closeAndDisconnect(HttpURLConnection connection) {
        connection.disconnect();
    }
}
