package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** J8 (server test from the page) and J9 (observatory pings while connected), each from its bridge message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ServerTestJobsTest {
    private Host host;
    private String ok;
    private String bad;

    @Before
    public void start() throws Exception {
        UnifiedXrayManager.getInstance().stopXray();
        host = new Host();
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A reachable server's outbound is the backend; a broken one's outbound is a closed port.
        ok = "vless://uuid@127.0.0.1:" + host.backend.server.getAddress().getPort() + "?type=tcp#ok";
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            bad = "vless://uuid@127.0.0.1:" + closed.getLocalPort() + "?type=tcp#bad";
        }
    }

    @After
    public void close() {
        await(() -> !ServerTestManager.getInstance().running.get(), 20000);
        UnifiedXrayManager.getInstance().stopXray();
        end(host);
    }

    /** The host's process ends with the test: none of its activities stays alive for the next one. */
    static void end(Host host) {
        host.main.pause().stop().destroy();
        App.activities.clear();
        host.close();
    }

    @Test
    public void serverTestSendsATimeOrAnErrorForEachServerThenFinished() throws Exception {
        ThreadPoolExecutor reports = (ThreadPoolExecutor) ServerTestManager.getInstance().executor;
        long reportsBefore = reports.getTaskCount();
        host.post(serverTest(host.backend.baseUrl + "/ip"), 0);
        assertTrue(await(() -> results().toString().contains("\"finished\":true"), 15000));

        List<JSONObject> results = results();
        JSONObject servers = new JSONObject();
        for (JSONObject batch : results.subList(0, results.size() - 1)) {
            for (java.util.Iterator<String> ids = batch.getJSONObject("servers").keys(); ids.hasNext(); ) {
                String id = ids.next();
                servers.put(id, batch.getJSONObject("servers").get(id));
            }
        }
        assertTrue(servers.getJSONObject("ok").getLong("time") >= 0);
        assertTrue(servers.getJSONObject("bad").isNull("time"));
        assertFalse(servers.getJSONObject("bad").getString("error").isEmpty());
        assertTrue(results.get(results.size() - 1).getBoolean("finished"));
        // One ping report for each result, as a key was given.
        assertEquals(2, reports.getTaskCount() - reportsBefore);
    }

    @Test
    public void secondTestWhileOneRunsIsRejectedAndAbortCancelsTheRun() throws Exception {
        // The domain accepts and never answers, so the run lasts until it is aborted.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            List<Socket> held = new java.util.concurrent.CopyOnWriteArrayList<>();
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (Exception ignored) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            String domain = "http://127.0.0.1:" + silent.getLocalPort() + "/ip";
            host.post(serverTest(domain), 0);
            assertTrue(await(() -> ServerTestManager.getInstance().running.get() && !held.isEmpty(), 10000));

            host.post(serverTest(domain), 300);
            assertEquals("busy", sent("server_test_rejected").get(0).getString("reason"));

            long abortedAt = System.currentTimeMillis();
            host.post(action("server_test_abort", new JSONObject()), 300);
            JSONObject cancelled = results().get(0);
            assertTrue(cancelled.getBoolean("finished"));
            assertTrue(cancelled.getBoolean("cancelled"));
            assertEquals(ServerTestService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
            // The run ends well before the probes' 15 s read timeout.
            assertTrue(await(() -> !ServerTestManager.getInstance().running.get(), 5000));
            assertTrue(System.currentTimeMillis() - abortedAt < 10000);
        }
    }

    @Test
    public void observatoryPingsReachThePageWhileConnectedToABalancer() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        ((WebAppBridge) shadowOf(host.webView()).getJavascriptInterface("AndroidBridge")).setVpnboxKey("k1");
        JSONArray servers = new JSONArray()
                .put(new JSONObject().put("id", "best").put("mode", "balancer").put("link", ok))
                .put(new JSONObject().put("id", "ok").put("link", ok))
                .put(new JSONObject().put("id", "bad").put("link", bad));
        host.post(action("start", new JSONObject().put("server_id", "best").put("link", ok).put("servers", servers)), 0);
        assertTrue(await(() -> !results().isEmpty(), 15000));

        JSONObject pings = results().get(0);
        assertEquals("observatory", pings.getString("triggered_by"));
        assertTrue(pings.getJSONObject("servers").getJSONObject("ok").getLong("time") >= 0);
        assertEquals("observatory", pings.getJSONObject("servers").getJSONObject("bad").getString("error"));
        // And they go to the ping report (whose host is a placeholder).
        assertTrue(await(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(l -> l.msg.startsWith("observatory report batch:") && l.msg.endsWith("total_servers=2")), 15000));
    }

    private String serverTest(String domain) throws Exception {
        JSONArray servers = new JSONArray()
                .put(new JSONObject().put("id", "ok").put("link", ok))
                .put(new JSONObject().put("id", "bad").put("link", bad));
        return action("server_test", new JSONObject().put("domain", domain).put("servers", servers)
                .put("batch_size", 5).put("key", "k1"));
    }

    private static String action(String action, JSONObject data) throws Exception {
        return new JSONObject().put("channel", "action").put("payload",
                new JSONObject().put("type", "VPN").put("action", action).put("data", data)).toString();
    }

    private static List<JSONObject> results() {
        return sent("server_test_results");
    }

    /** The data of each VPN message with this action that the app sent to the page, in order. */
    static List<JSONObject> sent(String action) {
        List<JSONObject> out = new ArrayList<>();
        String prefix = "window.__dispatchFromAndroid(";
        for (String script : RecordingWebView.scripts) {
            if (!script.startsWith(prefix)) continue;
            try {
                String json = new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]").getString(0);
                JSONObject payload = new JSONObject(json).getJSONObject("payload");
                if (action.equals(payload.optString("action"))) out.add(payload.getJSONObject("data"));
            } catch (Exception e) {
                throw new IllegalStateException(script, e);
            }
        }
        return out;
    }

    private boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            host.pump(100);
        }
        return true;
    }
}
