/*
 * Checks the push paths of the activity. On a launcher start, the stored push token is dropped
 * when the token request returns nothing, and the page gets a null push_token in its
 * window.androidParams script. Notification extras delivered to the running activity through
 * newIntent either open open_url in a browser or schedule auto_code after a delay. Outcomes are
 * read from the recorded scripts, the started intents and the latest toast, with host.pump moving
 * time forward.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The push token to the page, and notification taps with open_url and auto_code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PushTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() {
        host.close();
    }

    private static boolean sent(String script) {
        return RecordingWebView.scripts.stream().anyMatch(s -> s.contains(script));
    }

    @Test
    public void tokenReachesThePageAndTapsOpenUrlOrRunCode() throws Exception {
        // An old token is seeded so the test shows that it is cleared, not reused. The token lives
        // in codebox_prefs, the UI language in vpnbox_prefs.
        host.app.getSharedPreferences("codebox_prefs", Context.MODE_PRIVATE).edit().putString("push_token", "old").commit();
        // A German UI language, so the auto_code toast is checked against its German text.
        host.app.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE).edit().putString("ui_language", "de").commit();
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The token request completes with no token: it is kept and handed to the page.
        assertFalse(host.app.getSharedPreferences("codebox_prefs", Context.MODE_PRIVATE).contains("push_token"));
        // reduce keeps the last androidParams script in case more than one was sent during start.
        // get throws, and fails the test, if none was sent.
        String params = RecordingWebView.scripts.stream().filter(s -> s.startsWith("window.androidParams"))
                .reduce((a, b) -> b).get();
        assertTrue(params.contains("\"push_token\":null"));

        // newIntent delivers to the activity that is already running, as a notification tap does
        // while the app is open.
        host.main.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("open_url", "https://news.example/a"));
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/a", browser.getDataString());

        // auto_code shows a toast and then waits. Nothing runs after 4500 ms, but by 5300 ms the
        // code is set and getBox is called, so the delay falls between the two.
        host.main.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("auto_code", "C42"));
        assertEquals("Code wird in 5 Sek. verarbeitet\u2026", ShadowToast.getTextOfLatestToast());
        host.pump(4500);
        assertFalse(sent("window.app.getBox(\"C42\")"));
        host.pump(800);
        assertTrue(sent("window.app.code = \"C42\";") && sent("window.app.getBox(\"C42\")"));
    }
}
