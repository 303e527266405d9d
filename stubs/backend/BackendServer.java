package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's backend (mirrors, versions, IP check, downloads, reports), on a loopback port.
 * GET /mirrors lists its own base URL; /versions.json names apkVersion and htmlVersion; /ip answers the
 * caller's address; /files/NAME?size=N sends N bytes; any POST is kept in {@link #posts} and logged.
 */
public final class BackendServer {
    public final HttpServer server;
    public final String baseUrl;
    public volatile String apkVersion = "1.2.0";
    public volatile String htmlVersion = "1.2.0";
    public final List<String> posts = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        requests.add(method + " " + ex.getRequestURI());
        if ("POST".equals(method)) {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            posts.add(path + " " + body);
            System.out.println("[backend] POST " + path + " " + body);
            send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/mirrors")) {
            send(ex, 200, "application/json", ("[\"" + baseUrl + "\"]").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/versions.json")) {
            String json = "{\"apk\":{\"version\":\"" + apkVersion + "\",\"url\":\"" + baseUrl + "/files/vpnbox.apk\"},"
                    + "\"html\":{\"version\":\"" + htmlVersion + "\",\"url\":\"" + baseUrl + "/files/vpnbox.html\"}}";
            send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/ip")) {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            send(ex, 200, "application/json", ("{\"ip\":\"" + ip + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            String query = ex.getRequestURI().getQuery();
            int size = query != null && query.startsWith("size=") ? Integer.parseInt(query.substring(5)) : 4096;
            byte[] data = new byte[size];
            if (path.endsWith(".html")) {
                byte[] page = "<!DOCTYPE html><html><body>box</body></html>".getBytes(StandardCharsets.UTF_8);
                data = page;
            } else {
                for (int i = 0; i < size; i++) data[i] = (byte) i;
            }
            send(ex, 200, "application/octet-stream", data);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
