/*
 * Checks the bridge's smart-connection calls. updateSmartConfig stores the template text and
 * setSmartConnectionState stores the enabled flag. With xray running, turning the flag on rebuilds
 * unified_config.json from the template and keeps xray running. Settings are read back through
 * GenericWrapper's context, and the generated config from the files dir. Each test starts its own
 * Host with a launcher intent.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import runtime.AppRuntime;

/** Bridge setSmartConnectionState and updateSmartConfig, and the restart they cause. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SmartSettingsTest {
    /**
     * A template whose routing and probe interval differ from the defaults, so the test can see
     * both merged into the generated config.
     */
    private static final String TEMPLATE = "{\"routing\":{\"domainStrategy\":\"IPIfNonMatch\",\"rules\":"
            + "[{\"type\":\"field\",\"domain\":[\"geosite:private\"],\"outboundTag\":\"direct\"}]},"
            + "\"burstObservatory\":{\"pingConfig\":{\"interval\":\"1m\"}}}";
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @After
    public void stop() {
        host.close();
    }

    private static SharedPreferences settings() {
        // The wrapper's context is cast to SharedPreferences, and that is where these tests read
        // what the bridge wrote.
        return (SharedPreferences) GenericWrapper.getInstance().context;
    }

    private JSONObject config() throws Exception {
        return new JSONObject(Files.readString(new File(host.app.getFilesDir(), "unified_config.json").toPath()));
    }

    private JSONObject routing() throws Exception {
        return config().getJSONObject("routing");
    }

    @Test
    public void smartStateRestartsRunningXrayWithTheTemplate() throws Exception {
        String servers = "[{\"id\":\"s1\",\"link\":\"vless://u@127.0.0.1:9?type=tcp#one\"}]";
        // The server list is cached so a restart can rebuild the config from the same servers.
        host.app.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE).edit().putString("unified_servers_json_cache", servers).commit();
        Files.write(new File(host.app.getFilesDir(), "geoip.dat").toPath(), new byte[] {1});
        Files.write(new File(host.app.getFilesDir(), "geosite.dat").toPath(), new byte[] {1});
        assertTrue(AppRuntime.getInstance().service.ensureXrayRunning(servers));
        // Before any template, routing uses AsIs.
        assertEquals("AsIs", routing().getString("domainStrategy"));

        // The template is stored before the state is turned on, so the restart builds from it;
        // pump lets the restart run.
        host.bridge().updateSmartConfig(TEMPLATE);
        host.bridge().setSmartConnectionState(true);
        host.pump(200);

        assertTrue(settings().getBoolean("smart_connection_enabled", false));
        assertEquals(TEMPLATE, settings().getString("smart_connection_config", null));
        assertTrue(UnifiedXrayManager.getInstance().running);
        JSONObject routing = routing();
        assertEquals("IPIfNonMatch", routing.getString("domainStrategy"));
        JSONArray rules = routing.getJSONArray("rules");
        assertEquals("geosite:private", rules.getJSONObject(0).getJSONArray("domain").getString(0));
        // The template's own probe settings are kept, the rest filled in.
        JSONObject ping = config().getJSONObject("burstObservatory").getJSONObject("pingConfig");
        assertEquals("1m", ping.getString("interval"));
        // HEAD comes from the filled-in defaults, since the template sets only the interval.
        assertEquals("HEAD", ping.getString("httpMethod"));
    }

    @Test
    public void smartConfigIsWrittenOnlyWhenItChanged() {
        WebAppBridge bridge = host.bridge();
        // The first write stores the text exactly as given, not in a normalised form.
        bridge.updateSmartConfig("{\"b\":1,\"a\":{\"y\":2,\"x\":1}}");
        assertEquals("{\"b\":1,\"a\":{\"y\":2,\"x\":1}}", settings().getString("smart_connection_config", null));
        // The same JSON in another key order and spacing keeps the stored text.
        bridge.updateSmartConfig(" { \"a\": {\"x\": 1, \"y\": 2}, \"b\": 1 } ");
        assertEquals("{\"b\":1,\"a\":{\"y\":2,\"x\":1}}", settings().getString("smart_connection_config", null));
        // A changed value (y becomes 3) counts as a change, so the new text replaces the old.
        bridge.updateSmartConfig("{\"a\":{\"x\":1,\"y\":3},\"b\":1}");
        assertEquals("{\"a\":{\"x\":1,\"y\":3},\"b\":1}", settings().getString("smart_connection_config", null));
        // Text that is no JSON is compared as it is.
        bridge.updateSmartConfig("not json");
        assertEquals("not json", settings().getString("smart_connection_config", null));
        // An empty config replaces a stored one; blank against empty is no change.
        bridge.updateSmartConfig("");
        assertEquals("", settings().getString("smart_connection_config", null));
        bridge.updateSmartConfig("  ");
        assertEquals("", settings().getString("smart_connection_config", null));
        // updateSmartConfig never sets the enabled flag; only setSmartConnectionState does.
        assertFalse(settings().contains("smart_connection_enabled"));
    }
}
