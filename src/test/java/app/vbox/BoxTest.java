/*
 * Each test starts from the launcher and sends android_ready first. createBox then posts a
 * BOX/create_box action whose link points at a backend file with the query tab=2. The test checks
 * the saved file under files/boxes, the pinned shortcut's id and label, and that launching the
 * shortcut opens BoxActivity on the local file. It also covers the dynamic-shortcut path when
 * pinning is not supported.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** BOX/create_box downloads the box page, adds a home shortcut, and the shortcut opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BoxTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The page is marked ready before any action is sent, so create_box takes the normal
        // routing path.
        host.post("{\"channel\":\"android_ready\"}", 200);
    }

    @After
    public void stop() {
        host.close();
    }

    private void createBox(String id) {
        // The link's query ?tab=2 is expected back on the local file URL, so only the path is
        // replaced by the saved copy.
        host.post(Page.action("BOX", "create_box", "{\"id\":\"" + id + "\",\"name\":\"Box " + id + "\",\"link\":\""
                + host.backend.baseUrl + "/files/" + id + ".html?tab=2\"}"), 1000);
    }

    @Test
    public void createdBoxIsPinnedAndItsShortcutOpensThePage() throws Exception {
        createBox("b1");
        File page = new File(host.app.getFilesDir(), "boxes/b1.html");
        assertTrue(Files.readString(page.toPath()).contains("box"));
        ShortcutManager shortcuts = host.app.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("box-b1", pinned.get(0).getId());
        assertEquals("Box b1", pinned.get(0).getShortLabel());

        host.main.get().startActivity(pinned.get(0).getIntent());
        // 3500 ms lets the shortcut's activity start and its WebView issue its load.
        host.pump(3500);
        // The shortcut's activity is the most recently started one.
        BoxActivity box = (BoxActivity) host.activities.get(host.activities.size() - 1);
        assertEquals("file://" + page.getAbsolutePath() + "?tab=2", shadowOf(box.webView).getLastLoadedUrl());
        // The downloaded page may not read other files or other origins.
        assertFalse(box.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(box.webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // Without pinning the shortcut is added as a dynamic one.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        createBox("b2");
        // b2 is the first dynamic shortcut, so b1, which was pinned, was not also added as a
        // dynamic one.
        assertEquals("box-b2", shortcuts.getDynamicShortcuts().get(0).getId());
    }
}
