package net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.vbox.MainActivity;
import io.sentry.android.core.SentryLogcatAdapter;
import okhttp3.OkHttpClient;

/**
 * Readiness check of the local SOCKS proxy after a proxy change: waits until host:port accepts a
 * connection, then drops the pooled connections of the activity's HTTP client and asks for the
 * connection info again.
 */
public final class ProxyTask implements Runnable {
    public final MainActivity activity;
    public final String host;
    public final int port;
    public final int kind;

    public ProxyTask(MainActivity activity, String host, int port, int kind) {
        this.activity = activity;
        this.host = host;
        this.port = port;
        this.kind = kind;
    }

    @Override
    public void run() {
        for (int attempt = 0; attempt < 20; attempt++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 500);
                OkHttpClient client = activity.httpClient;
                if (client != null) {
                    client.connectionPool().evictAll();
                }
                SentryLogcatAdapter.d("MainActivity", "socks proxy ready: " + host + ":" + port);
                activity.fetchConnectionInfo(null);
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        SentryLogcatAdapter.w("MainActivity", "socks proxy not ready: " + host + ":" + port);
    }
}
