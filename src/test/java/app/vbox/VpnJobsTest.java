/*
 * Exercises the VPN connect, switch and stop flows end to end under Robolectric. They are started
 * from page messages, the quick settings tile, home screen widgets, notification actions and
 * direct binder calls. Before each test, MainActivity is launched and sends android_ready, and a
 * loopback socket accepts and drops every connection so that server links and probes have a host
 * to reach. Results are read from the tunnel service's status, port and server id, the last
 * messages sent to the page, the tproxy config file, notifications, and the unified Xray config on
 * disk. Requests sent through the local SOCKS ports check that traffic really flows.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shadows.ShadowTProxyService;
import shadows.ShadowVpnServiceBuilder;

/** The VPN jobs as the page, the tile, the widgets and the notifications start them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VpnJobsTest {
    private Host host;
    /**
     * The address every link and JSON config in these tests points at. Closing it in tearDown also
     * ends the accept loop.
     */
    private ServerSocket target;

    @Before
    public void setUp() throws Exception {
        // The servers the links name: a local listening socket, so connects and observatory probes reach it.
        target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Closing each accepted connection at once is enough for TCP connects to succeed. The loop
        // exits when tearDown closes the socket and accept throws.
        Thread accept = new Thread(() -> {
            try {
                while (true) target.accept().close();
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a thread still blocked in accept never holds the JVM open.
        accept.setDaemon(true);
        accept.start();
        host = new Host();
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The page's ready message goes in before any test posts a VPN action.
        host.post("{\"channel\":\"android_ready\"}", 300);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        target.close();
    }

    /**
     * A plain-TCP vless link with a fixed UUID to the loopback target. The name becomes its
     * fragment and, in servers(), its id too.
     */
    String link(String name) {
        return "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:" + target.getLocalPort()
                + "?type=tcp&security=none#" + name;
    }

    /**
     * Builds the page's server list JSON. For example, servers("s1","s2") gives
     * [{"link":link(s1),"id":"s1"},{"link":link(s2),"id":"s2"}], and no ids give "[]".
     */
    String servers(String... ids) {
        StringBuilder b = new StringBuilder("[");
        for (String id : ids) {
            // The builder holds just "[" (length 1) before the first entry, so the comma only goes
            // between entries.
            if (b.length() > 1) b.append(',');
            b.append("{\"link\":\"").append(link(id)).append("\",\"id\":\"").append(id).append("\"}");
        }
        return b.append(']').toString();
    }

    void page(String action, String data) {
        host.post(Page.action("VPN", action, data), 300);
    }

    VpnTunnelService tunnel() {
        // The service instance the host recorded for the tunnel.
        return (VpnTunnelService) host.services.get(VpnTunnelService.class).get();
    }

    ConnectActivity connectActivity() {
        // Searches from the newest activity down, so a later ConnectActivity wins over an earlier
        // finished one. The result is null when none was started.
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            if (host.activities.get(i) instanceof ConnectActivity) return (ConnectActivity) host.activities.get(i);
        }
        return null;
    }

    /** The user grants the VPN consent that ConnectActivity asked for. */
    void grantConsent() throws Exception {
        // Both the activity and its pending request for the system consent screen must exist
        // before a result can be delivered to it.
        host.await(() -> connectActivity() != null
                && shadowOf(connectActivity()).peekNextStartedActivityForResult() != null);
        ConnectActivity a = connectActivity();
        // The consent screen answers RESULT_OK to the very intent ConnectActivity started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    void awaitStatus(int status) throws Exception {
        // The service and MainActivity must agree. Statuses read 1 disconnected, 2 connecting and
        // 3 connected, as the status codes test spells out.
        host.await(() -> tunnel().status == status && host.main.get().vpnStatus == status);
    }

    /** The data of the last VPN message of this action the page got, or the value of one of its fields. */
    static String lastToPage(String action, String field) throws Exception {
        List<JSONObject> sent = Page.messages(action);
        if (sent.isEmpty()) return null;
        JSONObject last = sent.get(sent.size() - 1);
        // With no field, the data is taken as a string. With a field, String.valueOf turns it into
        // text, so port 15000 reads "15000", false reads "false" and a JSON null reads "null".
        return field == null ? last.getString("data") : String.valueOf(last.getJSONObject("data").get(field));
    }

    /** The body of a GET of the backend's path through the local SOCKS port. */
    static String viaSocks(Host host, int port, String path) throws Exception {
        // A real HTTP request through the tunnel's local SOCKS port, so a reply proves Xray
        // forwards traffic.
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
        HttpURLConnection c = (HttpURLConnection) new URL(host.backend.baseUrl + path).openConnection(proxy);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    String tproxyConf() throws Exception {
        // The path is the one the tproxy shadow recorded when it was started.
        return Files.readString(Paths.get(ShadowTProxyService.configPath));
    }

    @Test
    public void startWithServerLinkConnectsThroughUnifiedXray() throws Exception {
        page("start", "{\"link\":\"" + link("s1") + "\",\"id\":\"s1\",\"name\":\"One\",\"subtitle\":\"Sub\",\"servers\":"
                + servers("s1", "s2") + "}");
        // The connecting detail reaches the page as a script before consent is even given.
        assertTrue(RecordingWebView.scripts.stream().anyMatch(x -> x.contains("VPN_STATUS_DETAIL = \"connecting\"")));
        grantConsent();
        awaitStatus(3);
        assertEquals("connected", lastToPage("set_status", null));
        // s1 comes first in the server list, so it gets the unified Xray's first port, 15000.
        assertEquals("15000", lastToPage("socks_info", "port"));
        assertEquals(15000, ((InetSocketAddress) host.main.get().socksProxy.address()).getPort());
        assertEquals("s1", tunnel().serverId);
        assertTrue(ShadowTProxyService.running);
        assertTrue(tproxyConf().contains("port: 15000"));
        assertTrue(viaSocks(host, 15000, "/ip").contains("127.0.0.1"));
        host.await(() -> connectActivity().isFinishing());
        // The link is stored as the last server, which the tile, widgets and notifications
        // reconnect to.
        assertEquals(link("s1"), GenericWrapper.getInstance().loadSettings().key.second);
    }

    @Test
    public void startWithJsonConfigRunsItsOwnXrayAndRejectedLinkGivesUp() throws Exception {
        String outbound = "{\"protocol\":\"vless\",\"tag\":\"proxy\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":"
                + target.getLocalPort() + "}]}}";
        page("start", "{\"config\":{\"outbounds\":[" + outbound + "]},\"id\":\"j1\",\"name\":\"Json\"}");
        grantConsent();
        awaitStatus(3);
        int port = tunnel().socksPort;
        // A JSON config skips the unified Xray: it gets its own Xray on a port other than 15000,
        // and the unified one stays stopped.
        assertTrue(port > 0 && port != 15000);
        assertFalse(UnifiedXrayManager.getInstance().running);
        assertEquals(String.valueOf(port), lastToPage("socks_info", "port"));
        assertTrue(tproxyConf().contains("port: " + port));
        assertTrue(viaSocks(host, port, "/ip").contains("127.0.0.1"));
        // Notification 1 carries the connected server's name as its title.
        assertEquals("Json", notification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        page("stop", "null");
        awaitStatus(1);

        // LibXray cannot turn this link into an outbound: the legacy config fails and the connect gives up.
        page("start", "{\"link\":\"vless://nothing-here\",\"id\":\"b1\",\"name\":\"Bad\"}");
        grantConsent();
        host.await(() -> connectActivity().isFinishing());
        host.pump(600);
        // Consent was granted, yet the tunnel ends up disconnected once the connect gives up.
        assertEquals(1, tunnel().status);
        assertEquals(1, host.main.get().vpnStatus);
        assertEquals("disconnected", lastToPage("set_status", null));

        // Xray refuses the config (its rule names a geosite code the geo data lacks): not connected either.
        Files.write(new java.io.File(host.app.getFilesDir(), "geosite.dat").toPath(), geosite("GOOGLE"));
        // Counting set_status messages first lets the check below look only at this attempt's
        // messages. The attempt must pass through connecting and still end disconnected.
        int seen = Page.messages("set_status").size();
        page("start", "{\"config\":{\"outbounds\":[" + outbound + "],\"routing\":{\"rules\":[{\"type\":\"field\","
                + "\"domain\":[\"geosite:none\"],\"outboundTag\":\"proxy\"}]}},\"id\":\"j2\",\"name\":\"Refused\"}");
        grantConsent();
        host.pump(1500);
        assertTrue(Page.messages("set_status").stream().skip(seen).anyMatch(m -> "connecting".equals(m.optString("data"))));
        assertEquals(1, tunnel().status);
        assertEquals("disconnected", lastToPage("set_status", null));
    }

    /** The page starts server id among the servers, and the user grants consent. */
    void connectFromPage(String id, String... ids) throws Exception {
        page("start", "{\"link\":\"" + link(id) + "\",\"id\":\"" + id + "\",\"name\":\"Name " + id
                + "\",\"servers\":" + servers(ids) + "}");
        grantConsent();
        awaitStatus(3);
    }

    Notification notification(int id) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void switchWhileConnectedMovesTheTunnelToTheOtherServersPort() throws Exception {
        connectFromPage("s1", "s1", "s2");
        // The switch message carries the full list again. s2 is second in it, so the tunnel is
        // expected to move to port 15001 without dropping to disconnected.
        page("switch", "{\"link\":\"" + link("s2") + "\",\"id\":\"s2\",\"name\":\"Two\",\"subtitle\":\"Sub2\",\"servers\":"
                + servers("s1", "s2") + "}");
        // The tproxy config is rewritten with the new port. Reading it can fail while it is being
        // written, so a failure counts as not yet.
        host.await(() -> {
            try {
                return tproxyConf().contains("port: 15001");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(3, tunnel().status);
        assertEquals(15001, tunnel().socksPort);
        assertEquals("s2", tunnel().serverId);
        assertEquals("15001", lastToPage("socks_info", "port"));
        assertEquals(15001, ((InetSocketAddress) host.main.get().socksProxy.address()).getPort());
        // The title is expected to join the subtitle and name with two spaces.
        assertEquals("Sub2  Two", notification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(link("s2"), GenericWrapper.getInstance().loadSettings().key.second);
    }

    @Test
    public void stopFromPageAndFromNotificationEndsTheSessionWithAReport() throws Exception {
        connectFromPage("s1", "s1");
        // The tunnel has carried 2000 bytes out in 3 packets and 9000 in over 5 packets.
        ShadowTProxyService.stats = new long[] {3, 2000, 5, 9000};
        // Gives the service time to read the stats, and makes the session last at least 1500 ms
        // for the duration check.
        host.pump(1500);
        page("stop", "null");
        awaitStatus(1);
        assertFalse(ShadowTProxyService.running);
        assertNull(host.main.get().socksProxy);
        assertEquals("disconnected", lastToPage("set_status", null));
        // The report goes to its placeholder host, which is not reached here: what it sends is logged.
        host.await(() -> ShadowLog.getLogsForTag("VpnTunnelService").stream()
                .anyMatch(l -> l.msg.startsWith("Sending session report")));
        // substring(24) takes the log line from just past the "Sending session report" lead-in,
        // where the JSON begins.
        JSONObject report = new JSONObject(ShadowLog.getLogsForTag("VpnTunnelService").stream()
                .filter(l -> l.msg.startsWith("Sending session report")).findFirst().get().msg.substring(24));
        assertEquals("s1", report.getString("server_id"));
        // At least the 1500 ms pumped while connected.
        assertTrue(report.getLong("duration") >= 1500);
        assertEquals(9000, report.getLong("rx_bytes"));
        assertEquals(2000, report.getLong("tx_bytes"));
        assertEquals(9000, report.getLong("max_rx_speed"));
        assertEquals(2000, report.getLong("max_tx_speed"));
        // The unified Xray keeps running for the next connect.
        assertTrue(UnifiedXrayManager.getInstance().running);

        connectFromPage("s1", "s1");
        Notification n = shadowOf(tunnel()).getLastForegroundNotification();
        // The foreground notification's first action is expected to disconnect.
        n.actions[0].actionIntent.send();
        awaitStatus(1);
        assertFalse(ShadowTProxyService.running);
    }

    @Test
    public void statusBroadcastReachesThePageAndReopenedAppSyncsFromTheService() throws Exception {
        connectFromPage("s1", "s1");
        // Another VPN app takes over: only the service's status broadcast tells the page.
        tunnel().onRevoke();
        host.await(() -> "disconnected".equals(lastToPage("set_status", null)));
        assertEquals(1, host.main.get().vpnStatus);
        assertNull(host.main.get().socksProxy);

        connectFromPage("s1", "s1");
        // The old activity is destroyed and the recorded scripts cleared. The new MainActivity
        // then has to learn "connected" and the SOCKS port from the running service.
        host.main.pause().stop().destroy();
        RecordingWebView.scripts.clear();
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.post("{\"channel\":\"android_ready\"}", 300);
        host.await(() -> "connected".equals(lastToPage("set_status", null)));
        assertEquals(3, host.main.get().vpnStatus);
        assertEquals(15000, ((InetSocketAddress) host.main.get().socksProxy.address()).getPort());
    }

    WebResourceResponse pageRequest(String path) {
        // shouldInterceptRequest returns null when the app lets the WebView load the URL itself,
        // and a response when the app fetches it.
        return shadowOf(host.webView()).getWebViewClient().shouldInterceptRequest(host.webView(), Page.request(host.backend.baseUrl + path));
    }

    @Test
    public void connectionInfoTellsTheAddressSeenDirectlyAndThroughTheTunnel() throws Exception {
        page("get_connection", "{}");
        host.await(() -> lastToPage("connection_info", "ip") != null);
        assertEquals("127.0.0.1", lastToPage("connection_info", "ip"));
        // Before any connect there is no SOCKS port, so the field is JSON null and reads "null".
        assertEquals("null", lastToPage("connection_info", "port"));
        assertEquals("false", lastToPage("connection_info", "vpn"));

        connectFromPage("s1", "s1");
        // Clearing the recorded scripts keeps the first connection_info answer from satisfying the
        // wait below.
        RecordingWebView.scripts.clear();
        page("get_connection", "{}");
        host.await(() -> lastToPage("connection_info", "ip") != null);
        assertEquals("127.0.0.1", lastToPage("connection_info", "ip"));
        assertEquals("15000", lastToPage("connection_info", "port"));
        assertEquals("true", lastToPage("connection_info", "vpn"));

        page("stop", "null");
        awaitStatus(1);
        // With the tunnel down and no proxy set, the app does not intercept the page's request.
        assertNull(pageRequest("/ip"));
        // The page points the app's requests at the still running Xray's SOCKS port.
        page("set_proxy", "{\"link\":\"socks://127.0.0.1:15000\"}");
        int seen = host.backend.requests.size();
        WebResourceResponse r = pageRequest("/ip");
        assertEquals("{\"ip\":\"127.0.0.1\"}", new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
        // The next request the backend logs is this one, so the app fetched it itself through the
        // proxy.
        assertEquals("GET /ip", host.backend.requests.get(seen));
        assertEquals(15000, ((InetSocketAddress) host.main.get().getHttpClient().proxy().address()).getPort());
    }

    @Test
    public void tileShowsTheStateAndTogglesTheLastServer() throws Exception {
        // A saved last server but no cached list, so the tile has only the link to connect with.
        GenericWrapper.getInstance().saveSettings(new SavedServer(new ServerProfile("One", link("s1"))));
        VpnToggleTileService tile = Robolectric.buildService(VpnToggleTileService.class).create().get();
        tile.onStartListening();
        // Lets the tile read the current state before it is checked.
        host.pump(200);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        awaitStatus(3);
        host.pump(200);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("VPN ON", tile.getQsTile().getLabel());
        // No cached server list: the saved link runs its own Xray on a free port.
        assertNotEquals(15000, tunnel().socksPort);
        tile.onClick();
        awaitStatus(1);
        host.pump(200);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("VPN OFF", tile.getQsTile().getLabel());
    }

    static boolean iconColored(View widget, int color) {
        ImageView icon = widget.findViewById(R.id.widget_icon);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP).equals(icon.getColorFilter());
    }

    @Test
    public void widgetsShowTheStateAndToggleTheLastServer() throws Exception {
        // prepare returning null means consent is already held, so a widget click connects without
        // ConnectActivity.
        ShadowVpnService.setPrepareResult(null);
        // With a cached list of s1 and s2, the saved s2 is served by the unified Xray at its list
        // position.
        host.app.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE).edit().putString("unified_servers_json_cache", servers("s1", "s2")).commit();
        GenericWrapper.getInstance().saveSettings(new SavedServer(new ServerProfile("Two", link("s2"))));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int plain = widgets.createWidget(VpnWidgetProvider.class, R.layout.widget_vpn);
        int inverted = widgets.createWidget(VpnWidgetProviderInverted.class, R.layout.widget_vpn);
        // While disconnected, the plain widget's icon is white and the inverted one's is black.
        // Connecting swaps both.
        assertTrue(iconColored(widgets.getViewFor(plain), Color.WHITE));
        assertTrue(iconColored(widgets.getViewFor(inverted), Color.BLACK));

        widgets.getViewFor(inverted).findViewById(R.id.widget_root).performClick();
        awaitStatus(3);
        host.pump(200);
        // s2 is at index 1 of the cached list, so 15000 + 1 = 15001.
        assertEquals(15001, tunnel().socksPort);
        assertEquals("s2", tunnel().serverId);
        assertTrue(iconColored(widgets.getViewFor(plain), Color.BLACK));
        assertTrue(iconColored(widgets.getViewFor(inverted), Color.WHITE));
        // The progress spinner is hidden once connected.
        assertEquals(View.GONE, widgets.getViewFor(plain).findViewById(R.id.widget_progress).getVisibility());

        widgets.getViewFor(plain).findViewById(R.id.widget_root).performClick();
        awaitStatus(1);
        host.pump(200);
        assertTrue(iconColored(widgets.getViewFor(plain), Color.WHITE));
    }

    @Test
    public void networkReadyNotificationConnectsTheLastServerAndQuits() throws Exception {
        connectFromPage("s1", "s1");
        page("stop", "null");
        awaitStatus(1);
        host.await(() -> notification(2) != null);
        Notification ready = notification(2);
        // While disconnected, an idle autostop alarm is pending.
        ShadowAlarmManager.ScheduledAlarm idle = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals("ms.f2p.vbox.XrayCore.IDLE_AUTOSTOP", shadowOf(idle.operation).getSavedIntent().getAction());

        // The ready notification's first action reconnects the last server, s1, on its unified
        // port 15000.
        ready.actions[0].actionIntent.send();
        awaitStatus(3);
        assertEquals("s1", tunnel().serverId);
        assertEquals(15000, tunnel().socksPort);
        assertNull(notification(2));
        // Connected, so no idle stop is due.
        assertNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        page("stop", "null");
        awaitStatus(1);
        host.await(() -> notification(2) != null);
        // The second action quits: the unified Xray stops, the notification goes and CLOSE_BOX is
        // sent.
        notification(2).actions[1].actionIntent.send();
        host.await(() -> !UnifiedXrayManager.getInstance().running);
        host.pump(300);
        assertNull(notification(2));
        assertTrue(host.events.stream().anyMatch(e -> e.contains("ms.f2p.vbox.action.CLOSE_BOX")));
        // fail throws AssertionError, which the IOException catch does not swallow. Only a refused
        // connect passes.
        try (java.net.Socket s = new java.net.Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 15000), 1000);
            fail("the SOCKS port is still open");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void statusCodesReadTheSameOnThePageTheTileAndTheWidget() throws Exception {
        VpnToggleTileService tile = Robolectric.buildService(VpnToggleTileService.class).create().get();
        tile.onStartListening();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int widget = widgets.createWidget(VpnWidgetProvider.class, R.layout.widget_vpn);
        VpnTunnelBinder binder = (VpnTunnelBinder) tunnel().onBind(new Intent());
        // Indexed by status code; index 0 is never used.
        String[] names = {null, "disconnected", "connecting", "connected"};
        // Each step checks every view. For example, status 2 should give binder 1, "connecting",
        // an active tile, a visible spinner and a white icon. Status 3 should give binder 2,
        // "connected" and a black icon.
        for (int status : new int[] {2, 3, 1, 3}) {
            tunnel().updateStatus(status);
            host.pump(200);
            // The binder reports the same states counted from zero.
            assertEquals(status - 1, binder.getStatus());
            assertEquals(status, host.main.get().vpnStatus);
            assertEquals(names[status], lastToPage("set_status", null));
            assertEquals(status == 1 ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE, tile.getQsTile().getState());
            View view = widgets.getViewFor(widget);
            assertEquals(status == 2 ? View.VISIBLE : View.GONE, view.findViewById(R.id.widget_progress).getVisibility());
            assertTrue(iconColored(view, status == 3 ? Color.BLACK : Color.WHITE));
        }
        // A status broadcast without a status reads as disconnected everywhere.
        host.app.sendBroadcast(new Intent("onStatusChange").setPackage(host.app.getPackageName())
                .addCategory(host.app.getPackageName()));
        host.pump(200);
        assertEquals("disconnected", lastToPage("set_status", null));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertTrue(iconColored(widgets.getViewFor(widget), Color.WHITE));
    }

    JSONObject unifiedConfig() throws Exception {
        return new JSONObject(Files.readString(new java.io.File(host.app.getFilesDir(), "unified_config.json").toPath()));
    }

    /** Where the routing rules send each inbound: "in_0" to "proxy_0" or to "balancer:balancer_0". */
    static Map<String, String> routes(JSONObject config) throws Exception {
        // A rule with an inboundTag array is keyed by its first tag and one with a plain string by
        // that string. A rule with neither is keyed as "rule" plus its index, so such rules never
        // collide. A later rule with the same key replaces an earlier one.
        Map<String, String> routes = new HashMap<>();
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            JSONArray in = r.optJSONArray("inboundTag");
            String key = in != null ? in.getString(0) : r.optString("inboundTag", "rule" + i);
            // For example, inboundTag ["in_2"] with balancerTag "balancer_2" maps "in_2" to
            // "balancer:balancer_2"; without a balancerTag, the outboundTag is used.
            routes.put(key, r.has("balancerTag") ? "balancer:" + r.getString("balancerTag") : r.optString("outboundTag"));
        }
        return routes;
    }

    @Test
    public void unifiedXrayGivesEachServerItsPortAndRoute() throws Exception {
        VpnTunnelBinder binder = (VpnTunnelBinder) tunnel().onBind(new Intent());
        // Three entries: s1 by "id", a link LibXray cannot parse, and s3 keyed by "server_id" in
        // balancer mode.
        String json = "[{\"link\":\"" + link("s1") + "\",\"id\":\"s1\"},{\"link\":\"vless://nothing-here\",\"id\":\"bad\"},"
                + "{\"link\":\"" + link("s3") + "\",\"server_id\":\"s3\",\"mode\":\"balancer\"}]";
        assertTrue(binder.ensureXrayRunning(json));
        assertTrue(binder.isRunning());
        JSONObject config = unifiedConfig();
        JSONArray inbounds = config.getJSONArray("inbounds");
        // Inbound ports follow list position, 15000 + i, even for the unparsable entry.
        for (int i = 0; i < 3; i++) {
            JSONObject in = inbounds.getJSONObject(i);
            assertEquals(15000 + i, in.getInt("port"));
            assertEquals("in_" + i, in.getString("tag"));
            assertEquals("127.0.0.1", in.getString("listen"));
            assertEquals("socks", in.getString("protocol"));
        }
        Map<String, String> routes = routes(config);
        assertEquals("proxy_0", routes.get("in_0"));
        // The bad entry keeps its inbound slot at 15001 but gets no route.
        assertNull(routes.get("in_1"));
        assertEquals("balancer:balancer_2", routes.get("in_2"));
        JSONObject balancer = config.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0);
        // The balancer is expected to select only proxy_0.
        assertEquals("[\"proxy_0\"]", balancer.getJSONArray("selector").toString());
        assertEquals("leastPing", balancer.getJSONObject("strategy").getString("type"));
        JSONObject proxy0 = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("proxy_0", proxy0.getString("tag"));
        assertEquals(target.getLocalPort(), proxy0.getJSONObject("settings").getInt("port"));
        assertEquals("127.0.0.1:49227", config.getJSONObject("metrics").getString("listen"));
        assertEquals(15000, binder.getPortForServerId("s1"));
        assertEquals(15002, binder.getPortForServerId("s3"));
        // An id missing from the list gives -1.
        assertEquals(-1, binder.getPortForServerId("s9"));
        assertTrue(viaSocks(host, 15002, "/ip").contains("127.0.0.1"));

        // The same ids with s1's server moved: Xray restarts with the new address.
        int moved = host.backend.server.getAddress().getPort();
        assertTrue(binder.ensureXrayRunning(json.replace(link("s1"), link("s1").replace(":" + target.getLocalPort(), ":" + moved))));
        assertEquals(moved, unifiedConfig().getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getInt("port"));
    }

    /** A geosite.dat (protobuf GeoSiteList) holding only the given codes. */
    static byte[] geosite(String... codes) {
        // Each code becomes one length-delimited entry holding a length-delimited string. Lengths
        // are written as single bytes, so this only holds for short codes.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (String code : codes) {
            out.write(0x0a);
            // The outer length covers the inner tag byte, the length byte and the code. For
            // example, "GOOGLE" gives 6 + 2 = 8.
            out.write(code.length() + 2);
            out.write(0x0a);
            out.write(code.length());
            out.writeBytes(code.getBytes(StandardCharsets.US_ASCII));
        }
        return out.toByteArray();
    }

    @Test
    public void geositeCodesMissingFromTheGeoDataAreDroppedAndXrayRetried() throws Exception {
        Files.write(new java.io.File(host.app.getFilesDir(), "geosite.dat").toPath(), geosite("GOOGLE"));
        Files.write(new java.io.File(host.app.getFilesDir(), "geoip.dat").toPath(), new byte[] {1});
        // Smart connection merges these rules into the unified config: one blocks ads and one
        // sends ru and google domains direct.
        host.app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putBoolean("smart_connection_enabled", true)
                .putString("smart_connection_config", "{\"routing\":{\"rules\":["
                        + "{\"type\":\"field\",\"domain\":[\"geosite:category-ads-all\"],\"outboundTag\":\"block\"},"
                        + "{\"type\":\"field\",\"domain\":[\"geosite:ru\",\"geosite:google\"],\"outboundTag\":\"direct\"}]},"
                        + "\"outbounds\":[{\"tag\":\"block\",\"protocol\":\"blackhole\"}]}").commit();
        // The geo data holds only GOOGLE: Xray refuses the ads rule, then geolocation-ru (the app's name for
        // ru); the app drops the first and turns the second into geoip:ru.
        VpnTunnelBinder binder = (VpnTunnelBinder) tunnel().onBind(new Intent());
        assertTrue(binder.ensureXrayRunning(servers("s1")));
        JSONArray rules = unifiedConfig().getJSONObject("routing").getJSONArray("rules");
        // The ads rule is gone. The first remaining rule is the merged direct rule, and the routes
        // still send in_0 to proxy_0.
        assertEquals(2, rules.length());
        assertEquals("[\"geosite:google\"]", rules.getJSONObject(0).getJSONArray("domain").toString());
        assertEquals("[\"geoip:ru\"]", rules.getJSONObject(0).getJSONArray("ip").toString());
        assertEquals("direct", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("proxy_0", routes(unifiedConfig()).get("in_0"));
        assertTrue(viaSocks(host, 15000, "/ip").contains("127.0.0.1"));

        // Without the ads rule, only geolocation-ru (as the template's ru became) is refused: it turns into geoip:ru.
        host.app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString("smart_connection_config", "{\"routing\":{\"rules\":["
                + "{\"type\":\"field\",\"domain\":[\"geosite:ru\"],\"outboundTag\":\"direct\"}]}}").commit();
        assertTrue(binder.ensureXrayRunning(servers("s1")));
        rules = unifiedConfig().getJSONObject("routing").getJSONArray("rules");
        // Only ru was in the domain list, so once it moves to geoip the rule has no domain field
        // left.
        assertFalse(rules.getJSONObject(0).has("domain"));
        assertEquals("[\"geoip:ru\"]", rules.getJSONObject(0).getJSONArray("ip").toString());
    }

    @Test
    public void connectThatNeverComesUpGivesUpAfterThirtySeconds() throws Exception {
        // The system gives no tun interface: the tunnel falls back to disconnected at once.
        ShadowVpnServiceBuilder.refused = true;
        page("start", "{\"link\":\"" + link("s1") + "\",\"id\":\"s1\",\"servers\":" + servers("s1") + "}");
        // Taken before consent, so it marks the earliest point the 30-second limit could count
        // from.
        long asked = SystemClock.elapsedRealtime();
        grantConsent();
        host.await(() -> "s1".equals(tunnel().serverId));
        // Taken after the connect began, so it marks the latest such point.
        long started = SystemClock.elapsedRealtime();
        host.pump(300);
        assertEquals(1, tunnel().status);
        // The connecting notification goes, and Xray's own notification comes back.
        assertNull(notification(1));
        host.await(() -> notification(2) != null);
        ConnectActivity connect = connectActivity();
        // 29 seconds after the earliest start the activity must still be waiting, and by 31
        // seconds after the latest start it must have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(asked + 29000 - SystemClock.elapsedRealtime()));
        assertFalse(connect.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 31000 - SystemClock.elapsedRealtime()));
        assertTrue(connect.isFinishing());
        assertEquals(1, host.main.get().vpnStatus);
        assertEquals("disconnected", lastToPage("set_status", null));
    }
}
