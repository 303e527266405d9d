/*
 * Drives the app's update paths against a local backend whose reported APK and page HTML versions
 * each test sets. A fresh Host is built before each test and closed after it. Tests start
 * MainActivity, then either wait for the launch-time versions.json check or run it again on a
 * worker thread through MainActivityJob. The outcome is read from the newest alert dialog, the
 * backend's request log, the host's event log and files in app storage.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** Updates from the mirror's versions.json, SYSTEM/update_source, and the Play update check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdatesTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void newerApkIsOfferedAndItsButtonDownloadsIt_updateSourceWritesThePage() throws Exception {
        // 1.3.0 is newer than the installed 1.2.0, so the launch check has to offer it in a
        // dialog.
        host.backend.apkVersion = "1.3.0";
        host.start(new Intent(Intent.ACTION_MAIN));
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("New version 1.3.0 is available. Download now?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install step shows up only as an intent carrying the APK MIME type in the host's
        // events, so the wait keys on that type.
        host.await(() -> host.events.toString().contains("typ=application/vnd.android.package-archive"));
        // The saved file name is built from the offered version, and the backend's whole 4096-byte
        // body is expected in it.
        File apk = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "vpnbox-1.3.0.apk");
        assertEquals(4096, apk.length());
        assertTrue("no Play check for APK installs", ShadowLog.getLogsForTag("AppUpdateManager").isEmpty());

        // update_source hands the page's HTML to the app, which must overwrite the local page file
        // with it.
        host.post(Page.action("SYSTEM", "update_source", "{\"html\":\"<html>v2</html>\"}"), 100);
        assertEquals("<html>v2</html>", read(new File(host.app.getFilesDir(), "vpnbox.html")));
    }

    @Test
    public void versionsAreComparedPartByPart_newerHtmlIsSavedAndLoaded() throws Exception {
        MainActivity activity = host.start(new Intent(Intent.ACTION_MAIN));
        awaitVersionCheck();
        assertNull("1.2.0 is the current version", dialogMessage());
        // 1.1.9 is older than 1.2.0, so the check must stay silent.
        host.backend.apkVersion = "1.1.9";
        checkVersions(activity);
        assertNull(dialogMessage());
        // 1.10.0 must count as newer: compared part by part, 10 beats 2, whereas a plain string
        // comparison would put "1.10.0" before "1.2.0".
        host.backend.apkVersion = "1.10.0";
        checkVersions(activity);
        assertEquals("New version 1.10.0 is available. Download now?", dialogMessage());
        // While an APK update is being offered, the page HTML is not fetched.
        assertFalse(host.backend.requests.contains("GET /files/vpnbox.html"));

        // The APK matches but the HTML is newer, so the page is downloaded, saved and loaded from
        // that file with a key query.
        host.backend.apkVersion = "1.2.0";
        host.backend.htmlVersion = "1.2.1";
        checkVersions(activity);
        File page = new File(host.app.getFilesDir(), "vpnbox.html");
        host.await(() -> shadowOf(activity.webView).getLastLoadedUrl().startsWith("file://" + page.getPath() + "?key="));
        assertTrue(read(page).contains("</html>"));
    }

    @Test
    public void storeInstallsAskPlayInsteadOfTheMirror() throws Exception {
        // Naming the Play Store as installer moves the launch check over to Play's update manager.
        host.app.getPackageManager().setInstallerPackageName(host.app.getPackageName(), "com.android.vending");
        host.backend.apkVersion = "1.3.0";
        host.start(new Intent(Intent.ACTION_MAIN));
        host.await(() -> !ShadowLog.getLogsForTag("AppUpdateManager").isEmpty());
        awaitVersionCheck();
        assertNull(dialogMessage());
        // Neither the APK nor the page is requested from the mirror.
        assertFalse(host.backend.requests.toString().contains("/files/"));
    }

    /** Waits for the start's versions.json check to be answered and handled. */
    private void awaitVersionCheck() throws Exception {
        // Seeing the request only proves it was sent; the pump gives the reply time to be handled
        // before the caller asserts.
        host.await(() -> host.backend.requests.contains("GET /versions.json"));
        host.pump(500);
    }

    /** Fetches versions.json again as the mirror race's winner does, on its own thread. */
    private void checkVersions(MainActivity activity) throws InterruptedException {
        // Resetting first means dialogMessage sees only a dialog raised by this check. join waits
        // for the fetch to finish, and the pump then runs whatever it posted to the main thread.
        ShadowAlertDialog.reset();
        Thread t = new Thread(new MainActivityJob(activity, host.backend.baseUrl + "/versions.json", 4));
        t.start();
        t.join();
        host.pump(300);
    }

    private static String dialogMessage() {
        // Null when no dialog has shown since the last reset.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }
}
