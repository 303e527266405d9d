/*
 * Drives a cold start from the launcher intent through the Host harness and its local backend. It
 * waits for the versions request, then pumps 300 ms so queued UI work lands. It then checks the
 * app context and activity registry, the attached bridge, the start URL, the params script, the
 * follow-up requests and the log levels. Destroying the activity at the end must take it out of
 * App.activities.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The launcher starts the app; the page gets the race winner as its API base, the bridge and its params. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppStartTest {
    @Test
    public void launcherStartLoadsPageWithRaceWinnerBridgeAndParams() throws Exception {
        Host host = new Host();
        PackageManager pm = host.app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(host.app.getPackageName());
        // targetActivity is filled only for an activity alias, so the launcher entry is an alias
        // that points at MainActivity.
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(launch, 0).activityInfo.targetActivity);

        MainActivity main = host.start(launch);
        host.await(() -> host.backend.requests.contains("GET /versions.json"));
        host.pump(300);

        assertSame(host.app, App.getAppContext());
        assertSame(main, App.activities.get(App.activities.size() - 1));
        assertTrue(shadowOf(main.webView).getJavascriptInterface("AndroidBridge") instanceof WebAppBridge);
        String id = MainActivity.getDeviceId(main);
        List<String> scripts = RecordingWebView.scripts;
        // An exact match: the race winner is the backend, so its base URL must appear as api_url
        // alongside this device's id.
        int load = scripts.indexOf("loadUrl file:///android_asset/vpnbox.bundle.html?key=YOUR_DEFAULT_KEY&device_id="
                + id + "&api_url=" + host.backend.baseUrl + "&node_id=1&install_source=apk");
        int params = -1;
        // Stops at the first script that starts the params object for this device id.
        for (int i = 0; i < scripts.size() && params < 0; i++) {
            if (scripts.get(i).startsWith("window.androidParams = {\"device_id\":\"" + id + "\"")) params = i;
        }
        // params > load requires the params script to be evaluated after the page load is
        // requested.
        assertTrue(scripts.toString(), load >= 0 && params > load);
        // The winner's follow-ups: the update check and the mirror list refresh, without errors.
        assertTrue(host.backend.requests.toString(), host.backend.requests.containsAll(List.of("GET /versions.json", "GET /mirrors")));
        // Log priorities are ordered ints, so this fails on any ERROR or ASSERT entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertTrue(item.toString(), item.type < Log.ERROR);

        host.main.destroy();
        assertFalse(App.activities.contains(main));
        host.close();
    }
}
