/*
 * Checks the parts the server test and observatory pings rely on. These are the body check in
 * validateIpResponse, batch sizing from total device memory, UnifiedXrayManager's reading of the
 * metrics observatory section, and the skipping of unchanged times in the ping report job. Most
 * tests build their inputs directly, such as OkHttp responses, a local HttpServer or a bare
 * activity, instead of going through the page. Outcomes are read from return values, IOExceptions
 * thrown, or log lines under the MainActivity tag.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import io.sentry.android.replay.JobRunnable;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The rules the server test and the observatory pings rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ServerTestRulesTest {

    @Test
    public void ipResponseIsCheckedByTheFormTheUrlAsksFor() throws Exception {
        // cdn-cgi/trace needs loc=; an IP check needs a JSON ip (top level or under data); else any body.
        valid("https://host.test/cdn-cgi/trace", 200, "ip=10.0.0.1\nloc=DE\n");
        // Without loc= a trace body is rejected, even with code 200.
        invalid("https://host.test/cdn-cgi/trace", 200, "ip=10.0.0.1\n");
        valid("http://host.test/ip", 200, "{\"ip\":\"10.0.0.1\"}");
        valid("http://host.test/user/me", 200, "{\"data\":{\"ip\":\"10.0.0.1\"}}");
        // An empty ip string counts as no ip.
        invalid("http://host.test/ip", 200, "{\"ip\":\"\"}");
        // A bare address fails on /ip, because the body must be JSON.
        invalid("http://host.test/ip", 200, "10.0.0.1");
        valid("https://host.test/generate", 200, "ok");
        // A blank body fails on a path with no special form, and a 502 fails whatever the body.
        invalid("https://host.test/generate", 200, "  ");
        invalid("https://host.test/generate", 502, "ok");
    }

    @Test
    public void resultBatchesAreSizedByTheDevicesMemory() throws Exception {
        Host host = new Host();
        try {
            host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            ServerTestManager manager = ServerTestManager.getInstance();
            // Results are sent through an ActivityCallback on the started activity, so they reach
            // the page as server_test_results messages that results() can read.
            manager.resultSink = new ActivityCallback(host.main.get(), 3);
            ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
            // Total memory in GiB -> batch sizes of the six results (no server has a port, so each fails at once).
            long[][] cases = {{5, 1, 1, 1, 1, 1, 1}, {4, 3, 3}, {2, 5, 1}, {1, 6}};
            // Each row is {GiB, sizes...}. 5 GiB gives six batches of one, 4 GiB two of three, 2
            // GiB five then one, and 1 GiB a single batch of six.
            for (long[] c : cases) {
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                // Shifting left by 30 turns GiB into bytes, e.g. 4 << 30 = 4294967296.
                memory.totalMem = c[0] << 30;
                shadowOf(am).setMemoryInfo(memory);
                // Messages pile up across cases, so the count from before this case is skipped.
                int before = ServerTestJobsTest.results().size();
                ArrayList<ServerEntry> servers = new ArrayList<>();
                for (int i = 0; i < 6; i++) servers.add(new ServerEntry("s" + i, host.backend.baseUrl + "/ip"));
                manager.runTestsViaPorts(servers);
                host.pump(100);
                List<Integer> sizes = ServerTestJobsTest.results().stream().skip(before)
                        .map(r -> r.optJSONObject("servers").length()).collect(Collectors.toList());
                List<Integer> expected = new ArrayList<>();
                for (int i = 1; i < c.length; i++) expected.add((int) c[i]);
                assertEquals("total " + c[0] + " GiB", expected, sizes);
            }
        } finally {
            host.close();
        }
    }

    @Test
    public void observatoryIsReadInTheKeyedAndTheStatusListForms() throws Exception {
        String[] body = {null};
        // The manager reads its metrics from this fixed loopback port and path; the test fails if
        // the port is already taken.
        HttpServer metrics = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 49227), 0);
        metrics.createContext("/debug/vars", ex -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        metrics.start();
        try {
            UnifiedXrayManager manager = new UnifiedXrayManager();
            // The running flag and tag map are set by hand, so results map outbound tags to server
            // ids without starting xray.
            manager.running = true;
            manager.outboundTagToServerId.put("proxy_0", "s0");
            manager.outboundTagToServerId.put("proxy_1", "s1");
            // Keyed by tag (an entry without outbound_tag takes its key), as Xray's metrics serve it.
            body[0] = "{\"cmdline\":[],\"observatory\":{\"proxy_0\":{\"alive\":true,\"delay\":120,\"outbound_tag\":\"proxy_0\"},"
                    + "\"proxy_1\":{\"alive\":false,\"delay\":99999999}}}";
            // An entry that is not alive gets a null time and the error observatory, whatever its
            // delay.
            assertEquals("{\"s0\":{\"time\":120},\"s1\":{\"time\":null,\"error\":\"observatory\"}}",
                    manager.getObservatoryServerResults().toString());
            // A status list; tags that name no server are dropped.
            body[0] = "{\"observatory\":{\"status\":[{\"OutboundTag\":\"proxy_1\",\"Alive\":true,\"Delay\":80},"
                    + "{\"outbound_tag\":\"proxy_9\",\"alive\":true,\"delay\":5}]}}";
            // Capitalised OutboundTag, Alive and Delay keys are read too, and proxy_9 maps to no
            // server, so only s1 remains.
            assertEquals("{\"s1\":{\"time\":80}}", manager.getObservatoryServerResults().toString());
        } finally {
            metrics.stop(0);
        }
    }

    @Test
    public void observatoryReportSkipsATimeThatHasNotChanged() throws Exception {
        // The activity is built but not created; only its observatoryPings map is used.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        long now = System.currentTimeMillis();
        // Each pair holds the last reported time and when it was reported. same moves from 120 to
        // 250 and is still skipped, while moved goes from 120 to 400 and is reported. down stays
        // down. old's record is 400 s old, so it is reported though its time matches.
        activity.observatoryPings.put("same", new LongPair(120, now - 1000));
        activity.observatoryPings.put("down", new LongPair(-1, now - 1000));
        activity.observatoryPings.put("moved", new LongPair(120, now - 1000));
        activity.observatoryPings.put("old", new LongPair(250, now - 400000));
        JSONObject results = new JSONObject()
                .put("same", new JSONObject().put("time", 250))
                .put("down", new JSONObject().put("time", JSONObject.NULL).put("error", "observatory"))
                .put("moved", new JSONObject().put("time", 400))
                .put("old", new JSONObject().put("time", 250))
                .put("new", new JSONObject().put("time", 50));
        ShadowLog.clear();
        // run is called on the test thread, so all its log lines exist once it returns.
        new JobRunnable(activity, results, "10.0.0.1", "k1", 2).run();
        // Reported (the placeholder host answers or not): the changed, the stale and the new ones.
        List<String> reported = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            String msg = item.msg;
            // Each prefix is cut by its exact length, 35 and 34 characters, leaving the server id.
            if (msg.startsWith("observatory ping report failed for ")) reported.add(msg.substring(35));
            if (msg.startsWith("observatory ping report server_id=")) reported.add(msg.substring(34, msg.indexOf(" time=")));
        }
        assertEquals(List.of("moved", "old", "new"), reported);
        // Two of the five servers, same and down, are counted as skipped duplicates.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.contains("skipped_dup=2 total_servers=5")));
    }

    private static void valid(String url, int code, String body) throws IOException {
        // A body counts as valid when no IOException is thrown.
        ServerTestManager.validateIpResponse(url, response(url, code), body);
    }

    private static void invalid(String url, int code, String body) {
        try {
            ServerTestManager.validateIpResponse(url, response(url, code), body);
            // fail throws an AssertionError, which the IOException catch does not swallow, so an
            // accepted bad body fails the test.
            fail(url + " accepted " + body);
        } catch (IOException expected) {
        }
    }

    private static Response response(String url, int code) {
        // OkHttp's builder needs a request, protocol, code and message; no body is set because the
        // body is passed separately.
        return new Response.Builder().request(new Request.Builder().url(url).build()).protocol(Protocol.HTTP_1_1)
                .code(code).message("status").build();
    }
}
