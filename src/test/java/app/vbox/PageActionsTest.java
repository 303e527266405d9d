/*
 * Drives the page's actions through the bridge, with a fresh Host and MainActivity for each test.
 * send posts a message built by Page.action and returns the next activity the app started, which
 * is how the browser and video intents are checked. Replies the app sends back are read from the
 * recorded scripts through Page.messages, while the vibrator, package manager and logs are read
 * through Robolectric shadows.
 */
package app.vbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Vibrator;
import android.os.VibratorManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's other actions (SYSTEM, BROWSER, VIDEO, PURCHASE/CONVERSION, VPN resource usage) and the Play review;
 * set_ui_language and the unified server limit are in BridgeTest's routing test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageActionsTest {
    private Host host;
    /**
     * Taken once in setUp and used for every post in the test.
     */
    private WebAppBridge bridge;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.start(new Intent(Intent.ACTION_MAIN));
        bridge = host.bridge();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void systemActions() throws Exception {
        send("SYSTEM", "ready", "{}"); // the first action also marks the page ready
        // Set after the first ready, so only the second ready finds it; it comes back as exactly
        // one update_server_list message.
        host.main.get().pendingDeeplink = "vpnbox://updateList"; // arrived while the page was busy
        send("SYSTEM", "ready", "{}");
        host.pump(100);
        assertEquals(1, Page.messages("update_server_list").size());

        send("SYSTEM", "haptic", "{\"style\":\"heavy\"}");
        Vibrator vibrator = ((VibratorManager) host.app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        // "heavy" gives a single 50 ms vibration; "success" gives the pattern 0, 20, 50, 20.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        send("SYSTEM", "haptic", "{\"style\":\"success\"}");
        assertArrayEquals(new long[]{0, 20, 50, 20}, shadowOf(vibrator).getPattern());

        Intent browser = send("SYSTEM", "open_url", "{\"url\":\"example.org/help\",\"method\":\"browser\"}");
        assertEquals("https://example.org/help", browser.getDataString());
        send("SYSTEM", "open_url", "{\"link\":\"http://example.org/in-app\"}");
        // A "link" with no method opens in the app's own WebView, not in another activity.
        assertEquals("http://example.org/in-app", shadowOf(host.webView()).getLastLoadedUrl());

        send("SYSTEM", "check_google_services", "{}");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(host.app.getPackageManager()).installPackage(gms);
        // The first check runs before the GMS package is installed and the second after it, so the
        // replies are false, then true, in that order.
        send("SYSTEM", "check_google_services", "{}");
        host.pump(100);
        List<JSONObject> replies = Page.messages("check_google_services_result");
        assertEquals(false, replies.get(0).get("data"));
        assertEquals(true, replies.get(1).get("data"));
    }

    @Test
    public void browserVideoAnalyticsVpnSettingsAndReview() throws Exception {
        Intent browser = send("BROWSER", "open", "{\"url\":\"https://example.org/tariffs\"}");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/tariffs", browser.getDataString());
        Intent video = send("VIDEO", "", "{\"link\":\"https://example.org/clip.mp4\"}");
        assertEquals("video/*", video.getType());
        assertEquals("https://example.org/clip.mp4", video.getDataString());

        send("PURCHASE", "paid", "{\"price\":\"4,99 $\",\"currency\":\"EUR\",\"plan_id\":\"year\",\"server_id\":\"s1\"}");
        send("CONVERSION", "tariffs_opened", "{\"server_id\":\"s1\"}");
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        String deviceId = MainActivity.getDeviceId(host.app);
        // The price text "4,99 $" must be logged as value=4.99, and the currency comes from the
        // data; the lookaheads let the bundle's keys appear in any order.
        assertTrue(events.get(0).msg, events.get(0).msg.matches("logEvent purchase Bundle\\[\\{(?=.*value=4\\.99)(?=.*currency=EUR)"
                + "(?=.*item_id=year)(?=.*server_id=s1)(?=.*device_id=" + deviceId + ").*"));
        assertTrue(events.get(1).msg, events.get(1).msg.matches("logEvent tariffs_window_opened Bundle\\[\\{(?=.*item_id=s1)"
                + "(?=.*device_id=" + deviceId + ").*"));

        send("VPN", "get_resource_usage", "{}");
        host.pump(100);
        JSONObject usage = Page.messages("resource_usage").get(0).getJSONObject("data");
        assertTrue(usage.getLong("data_size") > 0);
        // total_size must be the sum of apk_size and data_size.
        assertEquals(usage.getLong("apk_size") + usage.getLong("data_size"), usage.getLong("total_size"));

        bridge.requestPlayStoreReview();
        host.app.getPackageManager().setInstallerPackageName(host.app.getPackageName(), "com.android.vending");
        // The first request comes before the installer is set and is skipped; the second, with
        // Play as installer, runs the review flow, and the logs keep that order.
        bridge.requestPlayStoreReview();
        host.pump(100);
        List<String> review = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            if (item.msg.startsWith("requestPlayStoreReview")) review.add(item.msg);
        }
        assertEquals("[requestPlayStoreReview skipped: app not from Play Store, "
                + "requestPlayStoreReview: review flow completed]", review.toString());
    }

    /** Posts an action as the page does; returns the activity it started, if any. */
    private Intent send(String type, String action, String data) {
        bridge.postMessage(Page.action(type, action, data));
        // Returns null when nothing was started; taking the intent here removes it from the queue
        // that Host.pump reads, so Host doesn't launch it.
        return shadowOf(host.app).getNextStartedActivity();
    }
}
