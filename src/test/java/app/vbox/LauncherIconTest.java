package app.vbox;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.AppUtils;

/** The launcher alias chosen by deep link or by date, one enabled at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LauncherIconTest {
    private static final String[] ALIASES = {"MainActivityDefault", "MainActivityNewYear", "MainActivityFebMar",
            "MainActivityIcon4", "MainActivityIcon5"};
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

    /**
     * Aliases whose setting is explicitly enabled, in ALIASES order; an alias left in its default
     * state doesn't count, so a one-element result means exactly one was switched on.
     */
    private List<String> enabled() {
        List<String> out = new ArrayList<>();
        for (String alias : ALIASES) {
            ComponentName c = new ComponentName(host.app, "ms.f2p.vbox." + alias);
            if (host.app.getPackageManager().getComponentEnabledSetting(c)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) out.add(alias);
        }
        return out;
    }

    /** The alias for a date: 15 Dec-30 Jan, 1 Feb-3 Mar, 4 Mar-30 Apr, May-Aug, else the default. */
    private static String aliasFor(Calendar date) {
        // Calendar.MONTH counts from zero, hence the +1; 14 March gives 3*100+14 = 314, which
        // falls in 304-430 and picks Icon4.
        int md = (date.get(Calendar.MONTH) + 1) * 100 + date.get(Calendar.DAY_OF_MONTH);
        if (md >= 201 && md <= 303) return "MainActivityFebMar";
        if (md >= 304 && md <= 430) return "MainActivityIcon4";
        if (md >= 501 && md <= 831) return "MainActivityIcon5";
        // The New Year range wraps around the year end, hence the "or": 20 Dec gives 1220 and 10
        // Jan gives 110. 31 Jan and 901 to 1214 fall through to the default.
        if (md >= 1215 || md <= 130) return "MainActivityNewYear";
        return "MainActivityDefault";
    }

    private void open(String uri) {
        host.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        // 100 ms of pumping lets the deep link be handled before the asserts.
        host.pump(100);
    }

    @Test
    public void deepLinkPicksAnAliasAndAutoFollowsTheDate() {
        String today = aliasFor(Calendar.getInstance());
        assertEquals(List.of(today), enabled());

        open("vpnbox://ic_launcher_3");
        // Number 3 picks FebMar whatever today's date is, and "3" is stored as the mode.
        assertEquals(List.of("MainActivityFebMar"), enabled());
        assertEquals("3", host.app.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE).getString("launcher_icon_mode", null));
        assertEquals(AppUtils.formatIconLabel(host.main.get(), "3"), ShadowToast.getTextOfLatestToast());
        // The chosen alias stays when the app comes back.
        host.main.pause().resume();
        assertEquals(List.of("MainActivityFebMar"), enabled());

        open("vpnbox://ic_launcher_5");
        assertEquals(List.of("MainActivityIcon5"), enabled());
        // An unknown number means auto.
        open("vpnbox://ic_launcher_9");
        assertEquals("auto", host.app.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE).getString("launcher_icon_mode", null));
        assertEquals(List.of(today), enabled());
        assertEquals(AppUtils.getIconLabel(host.main.get()), ShadowToast.getTextOfLatestToast());
    }
}
