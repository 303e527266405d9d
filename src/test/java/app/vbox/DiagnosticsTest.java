/*
 * Sentry is initialised with a no-op transport. A beforeSend hook records each event and returns
 * null, and a beforeBreadcrumb hook records each breadcrumb, so the tests see what would go out.
 * The first test checks that the device id is created once as 32 hex digits in codebox_prefs and
 * reused. It becomes the Sentry user and is carried by events. It also checks that
 * DiagnosticsHelper.enabled gates conditional breadcrumbs and exceptions. The second checks that
 * unwrapSource walks through nested wrappers to the origin.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.report.DiagnosticsHelper;

import io.sentry.Breadcrumb;
import io.sentry.NoOpTransportFactory;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import origin.SourceOrigin;
import wrapper.SourceWrapper;

/** The device id, and breadcrumbs, exceptions and user context handed to Sentry through DiagnosticsHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DiagnosticsTest {
    /**
     * Concurrent lists, because Sentry's hooks may run on other threads than the test.
     */
    private final List<SentryEvent> sent = new CopyOnWriteArrayList<>();
    private final List<Breadcrumb> breadcrumbs = new CopyOnWriteArrayList<>();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The crash service the app hands off to: Sentry itself, keeping what it would send.
        Sentry.init(options -> {
            // A DSN is needed for Sentry to be enabled; the .invalid domain is reserved and never
            // resolves.
            options.setDsn("https://key@sentry.invalid/1");
            options.setTransportFactory(NoOpTransportFactory.getInstance());
            options.setBeforeSend((event, hint) -> {
                sent.add(event);
                // Returning null drops the event after it is recorded.
                return null;
            });
            options.setBeforeBreadcrumb((crumb, hint) -> {
                breadcrumbs.add(crumb);
                return crumb;
            });
        });
        host = new Host();
    }

    @After
    public void tearDown() {
        // enabled is static, so it is reset here to keep later tests starting disabled.
        DiagnosticsHelper.enabled = false;
        Sentry.close();
        host.close();
    }

    @Test
    public void deviceIdIsStoredOnce_breadcrumbsAndExceptionsCarryIt() throws Exception {
        host.start(new Intent(Intent.ACTION_MAIN));
        String id = host.app.getSharedPreferences("codebox_prefs", Context.MODE_PRIVATE).getString("device_id", null);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertTrue(RecordingWebView.scripts.toString().contains("&device_id=" + id + "&"));
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        // After ANDROID_ID changes the stored id is still returned, so the id is not rederived
        // from it.
        assertEquals(id, MainActivity.getDeviceId(host.app));
        User[] user = new User[1];
        Sentry.configureScope(scope -> user[0] = scope.getUser());
        assertEquals(id, user[0].getId());
        // The username is "device_" plus the first 8 of the 32 hex digits.
        assertEquals("device_" + id.substring(0, 8), user[0].getUsername());

        DiagnosticsHelper.addBreadcrumb("Xray returned null response", SentryLevel.ERROR);
        DiagnosticsHelper.addBreadcrumbIfEnabled("tun_teardown", "vpn", SentryLevel.INFO);
        DiagnosticsHelper.captureException("Xray startup failed", new IllegalStateException("off"));
        // While disabled, only the plain addBreadcrumb call records anything; the conditional
        // breadcrumb and the exception add nothing.
        assertEquals(1, breadcrumbs.size());
        assertEquals("xray", breadcrumbs.get(0).getCategory());
        assertTrue("nothing is sent until the app's Sentry start sets enabled", sent.isEmpty());

        DiagnosticsHelper.enabled = true;
        DiagnosticsHelper.addBreadcrumbIfEnabled("tun_teardown", "vpn", SentryLevel.INFO);
        DiagnosticsHelper.captureException("Xray startup failed", new IllegalStateException("x".repeat(150)));
        assertEquals(1, sent.size());
        SentryEvent event = sent.get(0);
        assertEquals(id, event.getUser().getId());
        assertEquals("IllegalStateException", event.getTag("exception.type"));
        // The 150-character message is cut to 100 characters in the tag.
        assertEquals("x".repeat(100), event.getTag("exception.message"));
        StringBuilder trail = new StringBuilder();
        for (Breadcrumb b : event.getBreadcrumbs()) trail.append(b.getCategory()).append('/').append(b.getMessage()).append(' ');
        // captureException adds its own breadcrumb, with a null category and the given message,
        // after the two earlier ones. It does this before sending, which is why the event holds
        // three.
        assertEquals("xray/Xray returned null response vpn/tun_teardown null/Xray startup failed ", trail.toString());
        assertEquals(SentryLevel.ERROR, event.getBreadcrumbs().get(2).getLevel());
    }

    @Test
    public void unwrapSourceFindsTheOriginUnderAnyNumberOfWrappers() {
        SourceOrigin origin = new SourceOrigin();
        SourceWrapper inner = new SourceWrapper();
        inner.source = origin;
        SourceWrapper outer = new SourceWrapper();
        outer.source = inner;
        // Two wrappers deep, the origin is found; given the origin itself, it is returned
        // unchanged.
        assertSame(origin, DiagnosticsHelper.unwrapSource(outer));
        assertSame(origin, DiagnosticsHelper.unwrapSource(origin));
    }
}
