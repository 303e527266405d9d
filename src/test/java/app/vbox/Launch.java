package app.vbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Start command: runs the app in its host and plays the page's part.
 * mvn -q test -Dtest=Launch -Dpage=FILE   (FILE: one bridge message a line; "# wait MS" waits longer,
 * "# intent URI" delivers a deep link; {backend} stands for the backend stand-in's host:port)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Launch {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        // The user has granted the app VPN consent before: a VPN start goes straight on.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        host.start(launch);
        int seen = print(host, 0, "start");
        String page = System.getProperty("page");
        List<String> lines = page == null ? List.of() : Files.readAllLines(Paths.get(page));
        for (String line : lines) {
            line = line.trim().replace("{backend}", host.backend.baseUrl.substring("http://".length()));
            if (line.isEmpty()) continue;
            if (line.startsWith("# wait ")) {
                host.pump(Long.parseLong(line.substring(7).trim()));
            } else if (line.startsWith("# intent ")) {
                host.main.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(line.substring(9).trim())));
                host.pump(1000);
            } else if (line.startsWith("#")) {
                continue;
            } else {
                host.post(line, 3000);
            }
            seen = print(host, seen, line);
        }
        host.close();
    }

    private static int seen_events;

    private static int print(Host host, int seen, String step) {
        System.out.println("== " + step);
        List<String> scripts = RecordingWebView.scripts;
        for (int i = seen; i < scripts.size(); i++) System.out.println("page <- " + scripts.get(i));
        for (int i = seen_events; i < host.events.size(); i++) System.out.println("host: " + host.events.get(i));
        seen_events = host.events.size();
        System.out.println("vpn status: " + host.main.get().vpnStatus);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return scripts.size();
    }
}
