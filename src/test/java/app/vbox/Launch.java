package app.vbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.service.quicksettings.Tile;
import android.view.View;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Start command: runs the app in its host and plays the page's part and the user's part in the system's UI.
 * mvn -q test -Dtest=Launch -Dpage=FILE   (FILE: one bridge message a line, or a line the README lists:
 * "# wait MS", "# intent URI", "# call NAME [ARG]", "# tile", "# widget", "# notification TITLE",
 * "# push KEY VALUE"; {backend} stands for the backend stand-in's host:port)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Launch {
    private Host host;
    /**
     * Lines gathered by call, tile, widget and notificationAction; the next print writes them out
     * and clears them.
     */
    private final List<String> said = new ArrayList<>();
    /**
     * Created by the first "# tile" line and reused after that, so later taps toggle the same
     * listening tile.
     */
    private VpnToggleTileService tile;
    /**
     * The placed widget's id, null until the first "# widget" line.
     */
    private Integer widget;

    @Test
    public void run() throws Exception {
        host = new Host();
        // The user has granted the app VPN consent before: a VPN start goes straight on.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        host.start(launch);
        // seen is how many page scripts have already been printed; print returns the new total, so
        // each step shows only the scripts added since.
        int seen = print(0, "start");
        String page = System.getProperty("page");
        // Without a page property the run only prints the start state and then closes.
        List<String> lines = page == null ? List.of() : Files.readAllLines(Paths.get(page));
        for (String line : lines) {
            line = line.trim().replace("{backend}", host.backend.baseUrl.substring("http://".length()));
            if (line.isEmpty()) continue;
            if (line.startsWith("# wait ")) {
                // "# wait 500" runs the app for 500 ms; substring(7) skips "# wait ".
                host.pump(Long.parseLong(line.substring(7).trim()));
            } else if (line.startsWith("# intent ")) {
                // The URI reaches the running MainActivity as a new VIEW intent, as a tapped deep
                // link would, and one second of pumping lets the app act on it.
                host.main.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(line.substring(9).trim())));
                host.pump(1000);
            } else if (line.startsWith("# call ")) {
                // The split gives at most two parts, the method name and the rest as one argument,
                // which may itself contain spaces.
                call(line.substring(7).trim().split(" ", 2));
            } else if (line.equals("# tile")) {
                tile();
            } else if (line.equals("# widget")) {
                widget();
            } else if (line.startsWith("# notification ")) {
                // substring(15) skips "# notification "; the rest is the action title, which must
                // match exactly.
                notificationAction(line.substring(15).trim());
            } else if (line.startsWith("# push ")) {
                // A tap on a push notification opens the app with the message's extra.
                String[] extra = line.substring(7).trim().split(" ", 2);
                // KEY and VALUE are split once, so the value may contain spaces.
                host.main.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(extra[0], extra[1]));
                host.pump(1000);
            } else if (line.startsWith("#")) {
                // Any other "#" line is a remark in the script: it is skipped and nothing is
                // printed for it.
                continue;
            } else {
                // Each plain line is posted unchanged and given three seconds of app time.
                host.post(line, 3000);
            }
            // print runs once per handled line, so the output is grouped under "== " and the line.
            seen = print(seen, line);
        }
        host.close();
    }

    /** Calls the bridge method as the page does, with its one argument if it takes one. */
    private void call(String[] call) throws Exception {
        for (Method m : WebAppBridge.class.getMethods()) {
            // Only methods carrying @JavascriptInterface count, so public methods the page can't
            // reach are ignored; among same-named ones, the first that getMethods returns is used.
            if (!m.getName().equals(call[0]) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] args = m.getParameterCount() == 0 ? new Object[0] : new Object[] {
                    m.getParameterTypes()[0] == boolean.class ? Boolean.parseBoolean(call[1]) : call[1]};
            Object result = m.invoke(host.bridge(), args);
            // Void methods report nothing; the others report their return value, with null printed
            // as "null".
            if (m.getReturnType() != void.class) said.add("returned: " + result);
            host.pump(3000);
            return;
        }
        said.add("the bridge has no method " + call[0]);
    }

    /** The user taps the quick-settings tile, which the system shows while the panel is open. */
    private void tile() {
        if (tile == null) {
            // The first tap creates the tile service and starts it listening, as the system does
            // while the panel is open.
            tile = Robolectric.buildService(VpnToggleTileService.class).create().get();
            tile.onStartListening();
        }
        tile.onClick();
        host.pump(3000);
        Tile qs = tile.getQsTile();
        // The state is read after three seconds of app time: STATE_ACTIVE shows as active, and any
        // other state as inactive.
        said.add("tile: " + (qs.getState() == Tile.STATE_ACTIVE ? "active" : "inactive") + ", " + qs.getLabel());
    }

    /** The user taps the home-screen widget, placed the first time. */
    private void widget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        // The widget is placed once; later taps reuse its id.
        if (widget == null) widget = widgets.createWidget(VpnWidgetProvider.class, R.layout.widget_vpn);
        widgets.getViewFor(widget).findViewById(R.id.widget_root).performClick();
        host.pump(3000);
        View view = widgets.getViewFor(widget);
        // The widget reads "on" when VpnJobsTest.iconColored finds the icon black; ", busy" is
        // added while the progress view is visible.
        said.add("widget: " + (VpnJobsTest.iconColored(view, Color.BLACK) ? "on" : "off")
                + (view.findViewById(R.id.widget_progress).getVisibility() == View.VISIBLE ? ", busy" : ""));
    }

    /** The user taps the action of this title on a shown notification. */
    private void notificationAction(String title) throws Exception {
        // Notifications are searched in order, and the first action whose title equals the text is
        // sent; at most one action is tapped.
        for (Notification n : notifications()) {
            for (Notification.Action action : actions(n)) {
                // contentEquals compares characters, so a styled CharSequence title still matches
                // its plain text.
                if (title.contentEquals(action.title)) {
                    action.actionIntent.send();
                    host.pump(3000);
                    return;
                }
            }
        }
        said.add("no shown notification has the action " + title);
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private static Notification.Action[] actions(Notification n) {
        // A notification without actions has a null array; the empty array lets the loops run zero
        // times.
        return n.actions == null ? new Notification.Action[0] : n.actions;
    }

    /**
     * The event count, toast count and last Xray line are kept between prints, so each print shows
     * only what is new.
     */
    private int seenEvents;
    private int toasts;
    private String xray;

    private int print(int seen, String step) throws Exception {
        System.out.println("== " + step);
        said.forEach(System.out::println);
        said.clear();
        List<String> scripts = RecordingWebView.scripts;
        for (int i = seen; i < scripts.size(); i++) System.out.println("page <- " + scripts.get(i));
        for (int i = seenEvents; i < host.events.size(); i++) System.out.println("host: " + host.events.get(i));
        seenEvents = host.events.size();
        // A toast line appears only when the shown count grew; when several toasts were shown,
        // only the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        File config = new File(host.app.getFilesDir(), "unified_config.json");
        // Running state, plus the routing from unified_config.json when that file exists; the line
        // is printed only when it differs from the previous one.
        String now = "unified xray: " + (UnifiedXrayManager.getInstance().running ? "running" : "stopped")
                + (config.exists() ? ", routing " + new JSONObject(Files.readString(config.toPath())).opt("routing") : "");
        if (!now.equals(xray)) System.out.println(now);
        xray = now;
        // The VPN status and the notifications are printed at every step, changed or not.
        System.out.println("vpn status: " + host.main.get().vpnStatus);
        if (host.main.get().isFinishing()) System.out.println("app: closed");
        for (Notification n : notifications()) {
            StringBuilder actions = new StringBuilder();
            for (Notification.Action a : actions(n)) actions.append(" [").append(a.title).append(']');
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
        return scripts.size();
    }
}
