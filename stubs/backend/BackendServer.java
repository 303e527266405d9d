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
 * caller's address; /files/NAME?size=N sends N bytes (with &delay=MS, 8 KB every MS ms); any POST is kept in
 * {@link #posts} and logged.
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
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // a slow download blocks no other request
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
            int size = query != null && query.startsWith("size=") ? Integer.parseInt(query.substring(5).split("&")[0]) : 4096;
            int delay = query != null && query.contains("delay=") ? Integer.parseInt(query.substring(query.indexOf("delay=") + 6)) : 0;
            byte[] data = new byte[size];
            if (path.endsWith(".html")) {
                byte[] page = "<!DOCTYPE html><html><body>box</body></html>".getBytes(StandardCharsets.UTF_8);
                data = page;
            } else {
                for (int i = 0; i < size; i++) data[i] = (byte) i;
            }
            if (delay > 0) {
                sendSlowly(ex, data, delay);
                return;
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

    /** Sends the body 8 KB at a time with a pause of delayMs before each piece. */
    private static void sendSlowly(HttpExchange ex, byte[] body, int delayMs) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            for (int off = 0; off < body.length; off += 8192) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    return;
                }
                os.write(body, off, Math.min(8192, body.length - off));
                os.flush();
            }
        } catch (IOException closedByClient) {
            // a cancelled download closes the connection
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
