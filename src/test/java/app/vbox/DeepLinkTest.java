/*
 * Each test gets a fresh Host. view builds ACTION_VIEW intents, and open delivers one to the
 * running activity as a new intent, then pumps 300 ms. The tests cover a connect link that is held
 * until the page is ready and then delivered once. They check that each vpnbox and codebox link
 * kind yields its page message or toast, with settings delayed by 2 s. They also check how
 * shouldOverrideUrlLoading routes the links the page opens: app schemes go to the page, mail and
 * other schemes go to external activities, foreign https goes to the browser, and the app's own
 * domain stays in the WebView.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Deep links into the app and links the page opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DeepLinkTest {
    private static final String READY = "{\"channel\":\"android_ready\"}";
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() {
        host.close();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private void open(String uri) {
        // newIntent hands the link to the activity that is already running, as a second launch
        // would.
        host.main.newIntent(view(uri));
        host.pump(300);
    }

    @Test
    public void connectLinkWaitsForThePageAndIsDeliveredOnce() throws Exception {
        host.start(view("vpnbox://connect"));
        // Started with the connect link but before android_ready, so nothing may be delivered yet.
        assertEquals(0, Page.messages("quick_connect").size());
        host.post(READY, 500);
        assertEquals(1, Page.messages("quick_connect").size());
        open("vpnbox://nothing");
        // An unrelated link after delivery sends no second quick_connect, so the held link is
        // cleared once it is sent.
        assertEquals(1, Page.messages("quick_connect").size());
    }

    @Test
    public void eachLinkKindTakesItsPath() throws Exception {
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.post(READY, 300);

        open("vpnbox://test");
        // The test link both shows a native toast and sends show_toast carrying the same text.
        assertEquals("test", ShadowToast.getTextOfLatestToast());
        assertEquals("test", Page.messages("show_toast").get(0).getJSONObject("data").getString("message"));
        open("vpnbox://updateList");
        assertEquals(1, Page.messages("update_server_list").size());
        open("codebox://open/abc?x=1");
        assertEquals("codebox://open/abc?x=1", Page.messages("deeplink").get(0).getString("link"));
        // A link that arrives by intent is forwarded verbatim and flagged with is_intent true.
        assertTrue(Page.messages("deeplink").get(0).getBoolean("is_intent"));

        // key and url go to the page's settings after 2 s.
        open("vpnbox://settings?key=K1&url=https%3A%2F%2Fapi.example");
        // 300 ms after the settings link there is still no update_config; it arrives only after
        // 2000 ms more.
        assertEquals(0, Page.messages("update_config").size());
        host.pump(2000);
        JSONObject config = Page.messages("update_config").get(0).getJSONObject("data");
        assertEquals("K1", config.getString("key"));
        assertEquals("https://api.example", config.getString("api_url"));
    }

    @Test
    public void linksInThePageTakeTheirPath() throws Exception {
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.post(READY, 300);
        WebViewClient client = shadowOf(host.webView()).getWebViewClient();

        // true means the WebView does not load the link itself. From inside the page, key K2
        // reaches update_config within 100 ms.
        assertTrue(client.shouldOverrideUrlLoading(host.webView(), Page.request("vpnbox://x?key=K2&url=https://b.example")));
        host.pump(100);
        assertEquals("K2", Page.messages("update_config").get(0).getJSONObject("data").getString("key"));
        assertTrue(client.shouldOverrideUrlLoading(host.webView(), Page.request("box://7")));
        host.pump(100);
        assertEquals("box://7", Page.messages("deeplink").get(0).getString("link"));

        assertTrue(client.shouldOverrideUrlLoading(host.webView(), Page.request("mailto:a@b.example")));
        // mailto is handed off with ACTION_SENDTO and the unchanged URI.
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.example", mail.getDataString());
        // A scheme no app takes with SENDTO is opened with VIEW.
        shadowOf(host.app).checkActivities(true);
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dial";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(view("tel:123"), dialer);
        assertTrue(client.shouldOverrideUrlLoading(host.webView(), Page.request("tel:123")));
        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:123", dial.getDataString());
        shadowOf(host.app).checkActivities(false);

        // An outside https link is opened in an external VIEW activity and not in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(host.webView(), Page.request("https://outside.example/p")));
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://outside.example/p", browser.getDataString());
        // false lets the WebView load the app's own domain, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(host.webView(), Page.request("https://app.codebox.sh/x")));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // A domain that only ends with the same letters is outside.
        assertTrue(client.shouldOverrideUrlLoading(host.webView(), Page.request("https://evilcodebox.sh/x")));
        // The domain must match on a label boundary, so a host that merely ends in the same
        // letters goes to the browser.
        assertEquals("https://evilcodebox.sh/x", shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
