/*
 * Runs the server test and the balancer observatory end to end through the page bridge. Tests post
 * bridge messages with host.post and wait with host.await on the server_test_results messages that
 * come back, read through results(). Server links point either at the host's local backend
 * (reachable) or at a port that was just closed (broken), so each probe's outcome is known in
 * advance. The abort tests use silent, a socket that accepts and never answers, to keep a run
 * alive until it is aborted. Running flags and counters are read straight from the managers'
 * getInstance objects.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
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

import runtime.AppRuntime;

/** The server test from the page and the observatory pings while connected, each from its bridge message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ServerTestJobsTest {
    private Host host;
    /**
     * vless links built in start: ok's outbound is the backend's port, bad's is a port with
     * nothing listening.
     */
    private String ok;
    private String bad;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A reachable server's outbound is the backend; a broken one's outbound is a closed port.
        ok = "vless://uuid@127.0.0.1:" + host.backend.server.getAddress().getPort() + "?type=tcp#ok";
        // Port 0 picks a free loopback port, and the socket is closed when the try ends, so
        // nothing listens there during the test.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            bad = "vless://uuid@127.0.0.1:" + closed.getLocalPort() + "?type=tcp#bad";
        }
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void serverTestSendsATimeOrAnErrorForEachServerThenFinished() throws Exception {
        // The executor's task count is sampled before the run, so only the tasks submitted by this
        // run are counted afterwards.
        ThreadPoolExecutor reports = (ThreadPoolExecutor) ServerTestManager.getInstance().executor;
        long reportsBefore = reports.getTaskCount();
        // Waits until a results message carries finished true, which marks the end of the run.
        host.post(serverTest(host.backend.baseUrl + "/ip"), 0);
        host.await(() -> results().toString().contains("\"finished\":true"));

        List<JSONObject> results = results();
        JSONObject servers = new JSONObject();
        // Every message but the last is a batch of per-server results. They are merged into one
        // object keyed by server id, whatever the batch split.
        for (JSONObject batch : results.subList(0, results.size() - 1)) {
            for (java.util.Iterator<String> ids = batch.getJSONObject("servers").keys(); ids.hasNext(); ) {
                String id = ids.next();
                servers.put(id, batch.getJSONObject("servers").get(id));
            }
        }
        assertTrue(servers.getJSONObject("ok").getLong("time") >= 0);
        assertTrue(servers.getJSONObject("ok2").getLong("time") >= 0);
        assertTrue(servers.getJSONObject("bad").isNull("time"));
        assertFalse(servers.getJSONObject("bad").getString("error").isEmpty());
        assertTrue(results.get(results.size() - 1).getBoolean("finished"));
        // Only the bad link fails, so one failure out of three servers.
        assertEquals(1, ServerTestManager.getInstance().failedCount.get());
        // One ping report for each result, as a key was given.
        assertEquals(3, reports.getTaskCount() - reportsBefore);
    }

    @Test
    public void secondTestWhileOneRunsIsRejectedAndAbortCancelsTheRun() throws Exception {
        // The domain accepts and never answers, so the run lasts until it is aborted.
        List<Socket> held = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Closing the silent server at the end also ends its acceptor thread, because accept then
        // throws.
        try (ServerSocket silent = silent(held)) {
            String domain = "http://127.0.0.1:" + silent.getLocalPort() + "/ip";
            host.post(serverTest(domain), 0);
            // Both conditions are needed: the run is flagged as running and a probe has actually
            // connected, so the second request arrives mid-run.
            host.await(() -> ServerTestManager.getInstance().running.get() && !held.isEmpty());

            host.post(serverTest(domain), 300);
            // The refusal comes as a server_test_rejected message whose data gives the reason
            // busy.
            assertEquals("busy", Page.messages("server_test_rejected").get(0).getJSONObject("data").getString("reason"));

            // The clock is read before the abort is posted, so the time limit below covers the
            // whole abort.
            long abortedAt = System.currentTimeMillis();
            host.post(Page.action("VPN", "server_test_abort", "{}"), 300);
            // A probe that the abort cut off may report its error just before.
            JSONObject cancelled = results().stream().filter(r -> r.has("cancelled")).findFirst().get();
            assertTrue(cancelled.getBoolean("finished"));
            assertTrue(cancelled.getBoolean("cancelled"));
            // The abort also stops ServerTestService; host.events records service lifecycle lines.
            assertTrue(host.events.contains("service stopped ServerTestService"));
            // The run ends well before the probes' 15 s read timeout.
            host.await(() -> !ServerTestManager.getInstance().running.get());
            assertTrue(System.currentTimeMillis() - abortedAt < 5000);
        }
    }

    @Test
    public void abortOfATestOnTheRunningProfileLeavesItsXrayServing() throws Exception {
        // Xray already runs the app's profile (kept for the next connect): the test runs on it.
        String servers = new JSONArray().put(new JSONObject().put("id", "ok").put("link", ok))
                .put(new JSONObject().put("id", "bad").put("link", bad)).toString();
        // Starts the app's xray on the same two links first, so the test finds a profile already
        // running.
        assertTrue(AppRuntime.getInstance().service.ensureXrayRunning(servers));
        List<Socket> held = new java.util.concurrent.CopyOnWriteArrayList<>();
        try (ServerSocket silent = silent(held)) {
            host.post(serverTest("http://127.0.0.1:" + silent.getLocalPort() + "/ip"), 0);
            host.await(() -> ServerTestManager.getInstance().running.get() && !held.isEmpty());
            host.post(Page.action("VPN", "server_test_abort", "{}"), 300);
            // The held connections are closed only after the abort. The checks below then show
            // that xray kept running and still proxies.
            for (Socket s : held) s.close();
        }
        assertTrue(UnifiedXrayManager.getInstance().running);
        // Fetches /ip through the SOCKS inbound with a 15000 timeout; the backend sees a loopback
        // client address.
        assertTrue(VpnJobsTest.viaSocks(host, 15000, "/ip").contains("127.0.0.1"));
    }

    @Test
    public void observatoryPingsReachThePageWhileConnectedToABalancer() throws Exception {
        // A null prepare result means VPN permission counts as granted, so start goes ahead
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        // With a key set, observatory results are also sent to the ping report.
        host.bridge().setVpnboxKey("k1");
        JSONArray servers = new JSONArray()
                .put(new JSONObject().put("id", "best").put("mode", "balancer").put("link", ok))
                .put(new JSONObject().put("id", "ok").put("link", ok))
                .put(new JSONObject().put("id", "bad").put("link", bad));
        // Connects to the balancer entry best. Its pings cover ok and bad, and the log check below
        // expects total_servers=2.
        host.post(Page.action("VPN", "start", new JSONObject().put("server_id", "best").put("link", ok).put("servers", servers).toString()), 0);
        host.await(() -> !results().isEmpty());

        // The first results message comes from the observatory rather than a page-started test,
        // and a dead server's error is the word observatory.
        JSONObject pings = results().get(0);
        assertEquals("observatory", pings.getString("triggered_by"));
        assertTrue(pings.getJSONObject("servers").getJSONObject("ok").getLong("time") >= 0);
        assertEquals("observatory", pings.getJSONObject("servers").getJSONObject("bad").getString("error"));
        // And they go to the ping report (whose host is a placeholder).
        host.await(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(l -> l.msg.startsWith("observatory report batch:") && l.msg.endsWith("total_servers=2")));
    }

    /** A domain that accepts and never answers; held gets each connection. */
    private static ServerSocket silent(List<Socket> held) throws Exception {
        // Port 0 picks a free loopback port; the backlog of 5 lets several probes connect while
        // none is answered.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The loop only ends when accept throws after the socket closes. The daemon flag stops a
        // leftover thread from keeping the JVM alive.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) held.add(silent.accept());
            } catch (Exception ignored) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return silent;
    }

    private String serverTest(String domain) throws Exception {
        // Two servers share the ok link and one is bad. With key k1 each of the three results is
        // reported, which the first test counts.
        JSONArray servers = new JSONArray()
                .put(new JSONObject().put("id", "ok").put("link", ok))
                .put(new JSONObject().put("id", "ok2").put("link", ok))
                .put(new JSONObject().put("id", "bad").put("link", bad));
        return Page.action("VPN", "server_test", new JSONObject().put("domain", domain).put("servers", servers)
                .put("batch_size", 5).put("key", "k1").toString());
    }

    /** The data of each server_test_results message the app sent to the page, in order. */
    static List<JSONObject> results() throws JSONException {
        // Page.messages gives every message of that type in the order sent; only the data object
        // of each is kept.
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : Page.messages("server_test_results")) out.add(m.getJSONObject("data"));
        return out;
    }
}
