/*
 * Each test starts from the launcher, then calls the bridge's updateAssets with a version and the
 * two file URLs. Progress comes back as geodata_assets_progress messages, and the version is read
 * from the preferences behind GenericWrapper. The test has three steps: a full download with
 * progress and a stored version; a repeat of the same version that finishes with no requests; and
 * a failed geosite download that keeps the old version and file.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** Bridge updateAssets downloads geoip.dat and geosite.dat with progress and keeps the version. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class GeoAssetsTest {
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

    private String assets(String version, String geoip, String geosite) {
        return "{\"version\":\"" + version + "\",\"geoip\":\"" + host.backend.baseUrl + geoip
                + "\",\"geosite\":\"" + host.backend.baseUrl + geosite + "\"}";
    }

    private static String version() {
        // GenericWrapper's context is used as the SharedPreferences that holds assets_version.
        return ((SharedPreferences) GenericWrapper.getInstance().context).getString("assets_version", null);
    }

    @Test
    public void downloadsBothFilesWithProgress_sameVersionIsDone_failureKeepsTheVersion() throws Exception {
        host.bridge().updateAssets(assets("7", "/files/geoip.dat?size=40000", "/files/geosite.dat?size=30000"));
        host.pump(1500);

        File dir = host.app.getFilesDir();
        // The files land in the app's files dir with the sizes the backend served: 40000 and 30000
        // bytes.
        assertEquals(40000, new File(dir, "geoip.dat").length());
        assertEquals(30000, new File(dir, "geosite.dat").length());
        assertEquals("7", version());
        List<JSONObject> progress = Page.messages("geodata_assets_progress");
        // The first message has status start. Each file then reports under its own name, and the
        // last message is done with both shares at 100.
        assertEquals("start", progress.get(0).getJSONObject("data").getString("status"));
        assertTrue(progress.stream().anyMatch(m -> m.optJSONObject("data").optString("status").equals("geoip")));
        assertTrue(progress.stream().anyMatch(m -> m.optJSONObject("data").optString("status").equals("geosite")));
        JSONObject done = progress.get(progress.size() - 1).getJSONObject("data");
        assertEquals("done", done.getString("status"));
        assertEquals(100, done.getInt("geoipPercent"));
        assertEquals(100, done.getInt("geositePercent"));

        // The same version with both files present: done at once, nothing fetched.
        int requests = host.backend.requests.size();
        // The message count before the repeat call, used as the index of the one message that
        // follows.
        int sent = progress.size();
        host.bridge().updateAssets(assets("7", "/files/geoip.dat?size=40000", "/files/geosite.dat?size=30000"));
        host.pump(300);
        progress = Page.messages("geodata_assets_progress");
        // Exactly one new message is sent, done, and the unchanged request count shows nothing was
        // fetched.
        assertEquals(sent + 1, progress.size());
        assertEquals("done", progress.get(sent).getJSONObject("data").getString("status"));
        assertEquals(requests, host.backend.requests.size());

        // A failed download reports an error and keeps the version and the file it had.
        host.bridge().updateAssets(assets("8", "/files/geoip.dat?size=2000", "/missing/geosite.dat"));
        host.pump(1000);
        // With geosite failing, the version stays 7 rather than becoming 8.
        assertEquals("7", version());
        progress = Page.messages("geodata_assets_progress");
        JSONObject last = progress.get(progress.size() - 1).getJSONObject("data");
        assertEquals("error", last.getString("status"));
        assertEquals("download_failed", last.getString("error"));
        // The old 30000-byte geosite.dat is left as it was by the failed download.
        assertEquals(30000, new File(dir, "geosite.dat").length());
    }
}
