/*
 * Calls share static state: runXray first stops the previous run and waits for its accept threads,
 * then stores the outbounds and observed tags that later SOCKS and metrics threads read. open
 * collects every listener and socket, so stopXray can close all of them.
 */
package libXray;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for libXray, the gomobile binding of the Xray core (a native library no registry serves).
 * Calls take and return Base64 of UTF-8 JSON; replies have the form {"success","data","error"}.
 * runXray opens a plain SOCKS5 server (no auth, CONNECT, relayed directly to the destination) on
 * 127.0.0.1 at each inbound's port, refusing while the server of the outbound its routing rule names
 * can't be reached, and serves /debug/vars on the metrics listen address with an
 * "observatory" whose delays time a TCP connection to each observed outbound's server. Like Xray, it
 * refuses a config whose rules name a geosite code that datDir's geosite.dat lacks. Xray's own
 * protocols, routing and geo data are not rebuilt.
 */
public final class LibXray {
    private static final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private static final Set<Thread> acceptors = ConcurrentHashMap.newKeySet();
    private static volatile JSONArray outbounds = new JSONArray();
    private static volatile List<String> observed = new ArrayList<>();

    private LibXray() {}

    public static synchronized String runXray(String base64Text) {
        stopXray();
        // A closed listener frees its port only when its accept has returned: the new one waits for that.
        for (Thread t : acceptors) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            JSONObject request = new JSONObject(decode(base64Text));
            JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(request.getString("configPath"))), StandardCharsets.UTF_8));
            String missing = missingGeosite(config, request.optString("datDir"));
            if (missing != null) {
                return reply(false, null, "failed to load geosite: " + missing + " > list not found in geosite.dat: " + missing);
            }
            outbounds = config.optJSONArray("outbounds") != null ? config.optJSONArray("outbounds") : new JSONArray();
            observed = new ArrayList<>();
            JSONObject observatory = config.has("burstObservatory") ? config.optJSONObject("burstObservatory") : config.optJSONObject("observatory");
            JSONArray selectors = observatory != null ? observatory.optJSONArray("subjectSelector") : null;
            for (int i = 0; selectors != null && i < selectors.length(); i++) observed.add(selectors.optString(i));
            JSONObject routing = config.optJSONObject("routing");
            JSONArray rules = routing != null && routing.optJSONArray("rules") != null ? routing.optJSONArray("rules") : new JSONArray();
            JSONArray inbounds = config.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                // Every inbound is served as SOCKS5 on loopback, whatever its protocol or listen
                // field, unlike Xray, which serves each inbound's own protocol on the address it
                // names.
                int port = inbounds.getJSONObject(i).optInt("port");
                String tag = inbounds.getJSONObject(i).optString("tag", "?"), outboundTag = null;
                for (int r = 0; r < rules.length(); r++) {
                    String inboundTag = rules.getJSONObject(r).optString("inboundTag");
                    // A later matching rule overwrites an earlier one here, so the last match
                    // picks the outbound, whereas Xray routes by the first rule that matches.
                    if (inboundTag.equals(tag) || inboundTag.contains("\"" + tag + "\"")) outboundTag = rules.getJSONObject(r).optString("outboundTag", null);
                }
                if (port > 0) listen(port, false, server(outboundTag));
            }
            JSONObject metrics = config.optJSONObject("metrics");
            String address = metrics != null ? metrics.optString("listen") : "";
            // Only the port of the metrics address is used and the listener binds to loopback,
            // unlike Xray, which listens on the host given there.
            if (address.contains(":")) listen(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)), true, null);
            return reply(true, null, null);
        } catch (Exception e) {
            stopXray();
            return reply(false, null, String.valueOf(e.getMessage()));
        }
    }

    public static String stopXray() {
        for (Closeable c : open) close(c);
        open.clear();
        return reply(true, null, null);
    }

    public static String getFreePorts(long count) {
        try {
            JSONArray ports = new JSONArray();
            for (long i = 0; i < count; i++) {
                try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    ports.put(s.getLocalPort());
                }
            }
            return reply(true, new JSONObject().put("ports", ports), null);
        } catch (Exception e) {
            return reply(false, null, String.valueOf(e.getMessage()));
        }
    }

    /** Turns one share link (vless, vmess, trojan, ss, socks, ...) into an outbound: protocol and settings address, port, id. */
    public static String convertShareLinksToXrayJson(String base64Text) {
        try {
            String link = decode(base64Text).trim();
            String scheme = link.contains("://") ? link.substring(0, link.indexOf("://")).toLowerCase() : "";
            if (scheme.isEmpty()) throw new IllegalArgumentException("not a share link");
            JSONObject settings = new JSONObject();
            if (scheme.equals("vmess")) {
                JSONObject v = new JSONObject(new String(Base64.getMimeDecoder().decode(link.substring(8).split("#")[0]), StandardCharsets.UTF_8));
                settings.put("address", v.getString("add")).put("port", Integer.parseInt(v.get("port").toString())).put("id", v.optString("id"));
            } else {
                // Query and fragment are cut off, so the link's transport and security parameters
                // and its name are lost, whereas libXray's converter carries transport and
                // security into streamSettings.
                String rest = link.substring(scheme.length() + 3).split("[/?#]")[0];
                int at = rest.lastIndexOf('@');
                String hostPort = rest.substring(at + 1);
                int colon = hostPort.lastIndexOf(':');
                String host = hostPort.substring(0, Math.max(colon, 0)).replace("[", "").replace("]", "");
                int port = Integer.parseInt(hostPort.substring(colon + 1));
                if (host.isEmpty() || port <= 0 || port > 65535) throw new IllegalArgumentException("no server address");
                settings.put("address", host).put("port", port);
                if (at > 0) settings.put("id", URLDecoder.decode(rest.substring(0, at), "UTF-8"));
            }
            String protocol = scheme.equals("ss") ? "shadowsocks" : scheme.equals("hy2") ? "hysteria2" : scheme;
            JSONObject outbound = new JSONObject().put("protocol", protocol).put("settings", settings);
            return reply(true, new JSONObject().put("outbounds", new JSONArray().put(outbound)), null);
        } catch (Exception e) {
            return reply(false, null, "failed to parse share link: " + e.getMessage());
        }
    }

    public static String queryStats(String base64Text) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(decode(base64Text)).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                return reply(true, new String(readAll(in), StandardCharsets.UTF_8), null);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return reply(false, null, String.valueOf(e.getMessage()));
        }
    }

    /** The server address of the outbound with this tag, or null when there is none. */
    private static InetSocketAddress server(String tag) {
        for (int i = 0; tag != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            JSONObject settings = outbound == null || !tag.equals(outbound.optString("tag")) ? null : outbound.optJSONObject("settings");
            if (settings == null) continue;
            JSONArray servers = settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
            JSONObject server = servers != null && servers.length() > 0 ? servers.optJSONObject(0) : settings;
            if (server.has("address")) return new InetSocketAddress(server.optString("address"), server.optInt("port"));
        }
        return null;
    }

    private static void listen(int port, boolean metrics, InetSocketAddress via) throws IOException {
        ServerSocket server = new ServerSocket();
        open.add(server);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        acceptors.add(daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    open.add(client);
                    daemon(() -> {
                        try {
                            if (metrics) serveMetrics(client); else serveSocks(client, via);
                        } catch (Exception ignored) {
                        } finally {
                            close(client);
                        }
                    });
                } catch (IOException e) {
                    break;
                }
            }
            acceptors.remove(Thread.currentThread());
        }));
    }

    private static void serveSocks(Socket client, InetSocketAddress via) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        // Any offered method list is skipped and no-auth is always chosen, unlike Xray's SOCKS
        // inbound, which demands a username and password when its auth is set to password.
        if (in.readUnsignedByte() != 5) return;
        in.readFully(new byte[in.readUnsignedByte()]);
        out.write(new byte[] {5, 0});
        byte[] head = new byte[4];
        in.readFully(head);
        String host;
        if (head[3] == 1 || head[3] == 4) {
            byte[] addr = new byte[head[3] == 1 ? 4 : 16];
            in.readFully(addr);
            host = InetAddress.getByAddress(addr).getHostAddress();
        } else {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, StandardCharsets.US_ASCII);
        }
        int port = in.readUnsignedShort();
        // Any command but CONNECT gets reply 7 (command not supported), whereas Xray's SOCKS
        // inbound also handles UDP ASSOCIATE when udp is enabled.
        if (head[1] != 1) {
            out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        Socket remote = new Socket();
        open.add(remote);
        try {
            if (via != null) {
                try (Socket server = new Socket()) {
                    server.connect(via, 5000);
                }
            }
            remote.connect(new InetSocketAddress(host, port), 10000);
        } catch (IOException e) {
            out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            close(remote);
            return;
        }
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
        daemon(() -> pipe(remote, client));
        pipe(client, remote);
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void serveMetrics(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) head.append((char) c);
        String status = "200 OK";
        String body;
        // Only observatory is published here, whereas the Go expvar handler behind Xray's metrics
        // also lists cmdline and memstats, and Xray serves /debug/pprof as well.
        if (head.toString().startsWith("GET /debug/vars")) {
            JSONObject vars = new JSONObject();
            if (!observed.isEmpty()) vars.put("observatory", observe());
            body = vars.toString();
        } else {
            status = "404 Not Found";
            body = "404 page not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** One entry per observed outbound, keyed by tag; the delay is a TCP connect to its server. */
    private static JSONObject observe() throws Exception {
        JSONObject result = new JSONObject();
        List<CompletableFuture<JSONObject>> probes = new ArrayList<>();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            String tag = outbound.optString("tag");
            if (observed.stream().noneMatch(tag::startsWith)) continue;
            JSONObject settings = outbound.optJSONObject("settings") != null ? outbound.optJSONObject("settings") : new JSONObject();
            JSONArray servers = settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
            JSONObject server = servers != null && servers.length() > 0 ? servers.getJSONObject(0) : settings;
            probes.add(CompletableFuture.supplyAsync(() -> {
                long start = System.currentTimeMillis();
                long delay;
                try (Socket s = new Socket()) {
                    // Times only a TCP connect to the server, whereas Xray's observatory times a
                    // request to its probe URL sent through the outbound.
                    s.connect(new InetSocketAddress(server.optString("address"), server.optInt("port")), 5000);
                    delay = Math.max(1, System.currentTimeMillis() - start);
                } catch (Exception e) {
                    delay = -1;
                }
                try {
                    return new JSONObject().put("alive", delay > 0).put("delay", delay > 0 ? delay : 99999999)
                            .put("outbound_tag", tag).put("last_try_time", start / 1000);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
        for (CompletableFuture<JSONObject> probe : probes) {
            JSONObject entry = probe.get();
            result.put(entry.getString("outbound_tag"), entry);
        }
        return result;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "libxray");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
        open.remove(c);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    /**
     * The first geosite:CODE a routing rule names that datDir/geosite.dat (a protobuf GeoSiteList of
     * entries whose field 1 is the country code) lacks, as Xray reports it; null when all are there or
     * the file is not such a list (geo data is otherwise not rebuilt).
     */
    private static String missingGeosite(JSONObject config, String datDir) {
        Set<String> codes = new java.util.HashSet<>();
        try {
            byte[] b = Files.readAllBytes(Paths.get(datDir, "geosite.dat"));
            for (int[] at = {0}; at[0] < b.length; ) {
                if (b[at[0]++] != 0x0a) return null;
                int end = varint(b, at) + at[0];
                if (b[at[0]++] != 0x0a) return null;
                int n = varint(b, at);
                codes.add(new String(b, at[0], n, StandardCharsets.US_ASCII).toUpperCase());
                at[0] = end;
            }
        } catch (Exception e) {
            // A missing or unreadable geosite.dat passes here, while Xray refuses a config that
            // names geosite codes when it cannot load the file.
            return null;
        }
        JSONObject routing = config.optJSONObject("routing");
        JSONArray rules = routing != null ? routing.optJSONArray("rules") : null;
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONArray domains = rules.optJSONObject(i) != null ? rules.optJSONObject(i).optJSONArray("domain") : null;
            for (int j = 0; domains != null && j < domains.length(); j++) {
                String d = domains.optString(j);
                String code = d.startsWith("geosite:") ? d.substring(8).split("@")[0].toUpperCase() : null;
                if (code != null && !codes.contains(code)) return code;
            }
        }
        return null;
    }

    private static int varint(byte[] b, int[] at) {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            byte x = b[at[0]++];
            v |= (x & 0x7f) << shift;
            if (x >= 0) return v;
        }
    }

    private static String decode(String base64Text) {
        return new String(Base64.getMimeDecoder().decode(base64Text), StandardCharsets.UTF_8);
    }

    private static String reply(boolean success, Object data, String error) {
        try {
            JSONObject r = new JSONObject().put("success", success);
            if (data != null) r.put("data", data);
            if (error != null) r.put("error", error);
            return Base64.getEncoder().encodeToString(r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
