/*
 * Each test starts MainActivity and posts page actions, then waits on two streams. The
 * notifications come from the shadow NotificationManager as "title | text", and the
 * download_progress page messages are reduced to their data objects. The tests cover INSTALL,
 * which saves an APK and sends a VIEW install intent; DOWNLOAD, with progress ratios, failure and
 * the default file name; and CANCEL_DOWNLOAD, which stops the service's thread early.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** INSTALL, DOWNLOAD and CANCEL_DOWNLOAD from the page, through DownloadService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DownloadsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void installDownloadsTheApkAndAsksTheSystemToInstallIt() throws Exception {
        // The link ends in "tool" with no extension, yet the file is expected as tool.apk.
        host.post(Page.action("INSTALL", "", "{\"link\":\"" + host.backend.baseUrl + "/files/tool?size=20000\"}"), 100);
        host.await(() -> notifications().contains("Download complete | Tap to install tool.apk"));
        assertEquals(20000, new File(downloads(), "tool.apk").length());
        // The last progress message reports 100 with loaded equal to total and speed 0.
        assertEquals("{\"progress\":100,\"loaded\":20000,\"total\":20000,\"speed\":0}", progress().get(progress().size() - 1).toString());
        // The install goes through VIEW on a content URI from the app's provider authority with
        // the APK MIME type.
        host.await(() -> host.events.toString().contains(
                "act=android.intent.action.VIEW dat=content://app.vbox.provider/... typ=application/vnd.android.package-archive"));
    }

    @Test
    public void progressIsTheShareLoaded_failureReportsMinusOne() throws Exception {
        host.post(Page.action("DOWNLOAD", "", "{\"link\":\"" + host.backend.baseUrl
                + "/files/data.bin?size=81920&delay=100\"}"), 100);
        // Matches the single in-progress notification at 0 to 99% while the delayed response is
        // still arriving.
        host.await(() -> notifications().toString().matches("\\[Downloading data.bin \\| [1-9]?[0-9]%]"));
        host.await(() -> notifications().contains("Download complete | Tap to open data.bin"));
        // Exactly one notification remains, so the completion notification takes the place of the
        // progress one.
        assertEquals("[Download complete | Tap to open data.bin]", notifications().toString());
        List<JSONObject> progress = progress();
        assertTrue(progress.size() >= 2);
        for (JSONObject p : progress) {
            // progress is the integer share loaded*100/total; e.g. 40960 of 81920 bytes gives 50.
            assertEquals(p.getLong("loaded") * 100 / 81920, p.getInt("progress"));
            assertEquals(81920, p.getLong("total"));
        }
        assertEquals(81920, progress.get(progress.size() - 1).getLong("loaded"));
        assertFalse("no install after DOWNLOAD", host.events.toString().contains("package-archive"));

        host.post(Page.action("DOWNLOAD", "", "{\"link\":\"" + host.backend.baseUrl + "/missing.bin\"}"), 100);
        host.await(() -> progress().size() > progress.size());
        // Index progress.size() is the first message after the earlier snapshot; a missing file
        // reports -1.
        assertEquals(-1, progress().get(progress.size()).getInt("progress"));

        // A link that names no file is saved under the default name, not over the downloads folder.
        host.post(Page.action("DOWNLOAD", "", "{\"link\":\"" + host.backend.baseUrl + "/files/?size=3000\"}"), 100);
        // The link's path ends in "/", so the file is saved as app_update.apk inside the downloads
        // folder.
        host.await(() -> notifications().contains("Download complete | Tap to open app_update.apk"));
        assertEquals(3000, new File(downloads(), "app_update.apk").length());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        host.post(Page.action("DOWNLOAD", "", "{\"link\":\"" + host.backend.baseUrl
                + "/files/big.bin?size=819200&delay=50\"}"), 100);
        host.await(() -> !progress().isEmpty());
        // The running DownloadService instance, whose thread the test watches.
        DownloadService service = (DownloadService) host.services.get(DownloadService.class).get();
        host.post(Page.action("CANCEL_DOWNLOAD", "", "{}"), 100);
        host.await(() -> !service.downloadThread.isAlive());
        // 200 ms more lets any post queued by the ending thread reach the page and the
        // notification manager.
        host.pump(200);
        assertTrue("stopped before the end", new File(downloads(), "big.bin").length() < 819200);
        // After cancel, no message reports completion (100) or failure (-1).
        for (JSONObject p : progress()) assertTrue(p.toString(), p.getInt("progress") < 100 && p.getInt("progress") >= 0);
        // Cancel also removes the progress notification.
        assertEquals("[]", notifications().toString());
    }

    private File downloads() {
        return host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private static List<JSONObject> progress() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : Page.messages("download_progress")) out.add(p.getJSONObject("data"));
        return out;
    }

    /** Title and text of each notification shown. */
    private List<String> notifications() {
        List<String> out = new ArrayList<>();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }
}
