/*
 * Two tests start MainActivity through Host and drive the AndroidBridge that it attaches. The
 * first calls the bridge's methods directly and checks the preferences, the live activity fields
 * and the share chooser. It then sends channel messages and reads the replies from the evaluated
 * scripts. The second sends malformed messages, then routed actions, and checks logging,
 * readiness, case-insensitive type matching and ray id echo.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The page's bridge, through the WebView's AndroidBridge as MainActivity attaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BridgeTest {
    /**
     * An alias of the shared list of scripts the WebView evaluated; clearing it isolates the
     * replies that follow.
     */
    private static final List<String> page = RecordingWebView.scripts;

    @Test
    public void directCallsAndChannelsReachTheApp() throws Exception {
        Host host = new Host();
        MainActivity main = host.start(new Intent(Intent.ACTION_MAIN));
        WebAppBridge bridge = host.bridge();

        assertEquals("EN", bridge.getSystemLanguage());
        assertTrue(bridge.isNetworkAvailable());
        // With no active network the answer flips to false, so availability is read from
        // ConnectivityManager on each call.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(bridge.isNetworkAvailable());
        bridge.setUiLanguage("de");
        bridge.setVpnboxKey("k1");
        SharedPreferences prefs = main.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE);
        assertEquals("de", prefs.getString("ui_language", null));
        assertEquals("k1", prefs.getString("vpnbox_key", null));
        // setVpnboxKey writes the preference and also updates the running activity's field.
        assertEquals("k1", main.vpnboxKey);
        bridge.shareText("hi");
        // shareText starts a chooser; the ACTION_SEND intent is carried inside it as EXTRA_INTENT.
        Intent share = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hi", share.getStringExtra(Intent.EXTRA_TEXT));

        page.clear();
        host.post("{\"channel\":\"android_ready\"}", 300);
        assertTrue(main.webAppReady);
        // With no tunnel running the pushed status is "disconnected". The message is a JSON string
        // passed as a JS string literal, which is why the quotes are escaped twice.
        assertTrue(page.toString(), page.contains("window.__dispatchFromAndroid(\"{\\\"channel\\\":\\\"WebApp\\\","
                + "\\\"payload\\\":{\\\"type\\\":\\\"VPN\\\",\\\"action\\\":\\\"set_status\\\",\\\"data\\\":\\\"disconnected\\\"}}\")"));
        host.post("{\"channel\":\"geo_ip_endpoint\",\"payload\":{\"base\":\"" + host.backend.baseUrl + "/geo/\"}}", 100);
        // The geo IP check URL is the posted base with "ip" appended.
        assertEquals(host.backend.baseUrl + "/geo/ip", main.getGeoIpCheckUrl());
        host.close();
    }

    @Test
    public void actionsRouteByTypeAndBadMessagesAreLoggedAndIgnored() throws Exception {
        Host host = new Host();
        MainActivity main = host.start(new Intent(Intent.ACTION_MAIN));
        // Neither unparsable text nor an action without a payload marks the page ready.
        host.post("not json", 100);
        host.post("{\"channel\":\"action\"}", 100);
        assertFalse(main.webAppReady);
        // Unparsable text is logged under BridgeDebug with a "[WebView] " prefix.
        assertTrue(ShadowLog.getLogsForTag("BridgeDebug").stream().anyMatch(l -> l.msg.equals("[WebView] not json")));

        // The first action marks the page ready (status pushed); an unknown type is not routed.
        host.post("{\"channel\":\"action\",\"payload\":{\"type\":\"NOPE\",\"action\":\"get_unified_server_limit\"}}", 300);
        assertTrue(main.webAppReady);
        // The NOPE type is not routed, so no unified_server_limit reply reaches the page.
        assertTrue(page.toString(), page.stream().noneMatch(s -> s.contains("unified_server_limit")));

        // Types are matched case-blind; the ray id comes back with the reply.
        host.post(Page.action("vpn", "set_unified_server_limit", "{\"limit\":7}"), 100);
        // "Vpn" reaches the same handler as "vpn"; ray_id r1 must be echoed in the reply.
        host.post("{\"channel\":\"action\",\"payload\":{\"type\":\"Vpn\",\"action\":\"get_unified_server_limit\",\"ray_id\":\"r1\"}}", 300);
        // The limit of 7 read back shows the set action was handled before the get.
        assertTrue(page.toString(), page.stream().anyMatch(s -> s.contains("\\\"action\\\":\\\"unified_server_limit\\\","
                + "\\\"data\\\":{\\\"limit\\\":7},\\\"ray_id\\\":\\\"r1\\\"")));
        // The SYSTEM action writes the same ui_language preference that the direct setUiLanguage
        // call writes.
        host.post(Page.action("SYSTEM", "set_ui_language", "{\"lang\":\"fr\"}"), 100);
        assertEquals("fr", main.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE).getString("ui_language", null));
        host.close();
    }
}
