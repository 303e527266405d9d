/*
 * Checks the mirror choice at start, using lists written into mirror_prefs before MainActivity
 * launches. In the first test, a refused port and the backend under /x come before the backend
 * itself; the backend must win, be loaded as api_url with node_id=3, and its own list must replace
 * the stored one. In the second test every mirror is refused: MirrorManager uses index 0, the
 * stored index stays 1, and the page loads once with the built-in base.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONArray;

/** The mirror race at start: the first mirror answering a valid list wins; when none does, mirror 1 is the fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MirrorRaceTest {
    @Test
    public void firstValidMirrorWinsAndRefreshesTheList() throws Exception {
        Host host = new Host();
        // Three mirrors in order: a refused port, the backend with the path /x, and the backend
        // itself.
        SharedPreferences prefs = mirrors(host, "\"" + refused() + "\",\"" + host.backend.baseUrl + "/x\",\"" + host.backend.baseUrl + "\"");
        host.start(new Intent(Intent.ACTION_MAIN));
        // await polls in 50 ms steps for up to 15 s, until the backend has logged two GET /mirrors
        // requests; 300 ms more lets the page load.
        host.await(() -> host.backend.requests.stream().filter("GET /mirrors"::equals).count() == 2);
        host.pump(300);

        assertTrue(RecordingWebView.scripts.toString(), RecordingWebView.scripts.stream().anyMatch(s -> s.startsWith("loadUrl ")
                && s.contains("&api_url=" + host.backend.baseUrl + "&node_id=3&")));
        // The winner's own list replaces the old one, the index following the winner into it.
        assertEquals(new JSONArray(List.of(host.backend.baseUrl)).toString(), prefs.getString("mirrors_list", null));
        assertEquals(0, prefs.getInt("active_mirror_index", -1));
        host.close();
    }

    @Test
    public void whenEveryMirrorFailsTheFirstIsChosenButNotSaved() throws Exception {
        Host host = new Host();
        String first = refused();
        SharedPreferences prefs = mirrors(host, "\"" + first + "\",\"" + refused() + "/b\"");
        // Stored before start, so the later check shows that the fallback didn't overwrite it.
        prefs.edit().putInt("active_mirror_index", 1).commit();
        host.start(new Intent(Intent.ACTION_MAIN));
        // Waits until the manager has settled on the first refused address.
        host.await(() -> first.equals(MirrorManager.instance.currentMirror));
        host.pump(300);

        assertEquals(0, MirrorManager.instance.activeIndex);
        assertEquals(1, prefs.getInt("active_mirror_index", -1));
        // The page was loaded once, by the start timeout, with the built-in API base.
        assertEquals(RecordingWebView.scripts.toString(), 1, RecordingWebView.scripts.stream().filter(s -> s.startsWith("loadUrl ")).count());
        assertTrue(RecordingWebView.scripts.stream().anyMatch(s -> s.startsWith("loadUrl ")
                && s.contains("&api_url=https://vbox.example&node_id=1&")));
        host.close();
    }

    private static SharedPreferences mirrors(Host host, String list) {
        SharedPreferences prefs = host.app.getSharedPreferences("mirror_prefs", Context.MODE_PRIVATE);
        // Replaces the one-element list Host wrote; list is the comma-joined quoted entries,
        // without the brackets.
        prefs.edit().putString("mirrors_list", "[" + list + "]").commit();
        return prefs;
    }

    /** A loopback address whose port refuses connections. */
    private static String refused() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket at the end of the try
        // leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
