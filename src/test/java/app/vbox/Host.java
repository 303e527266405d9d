package app.vbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part around the app under Robolectric: the backend stand-in, started and bound
 * services, started activities, the page load, and the main looper with real time.
 */
public final class Host {
    public final BackendServer backend;
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> events = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<Activity> activities = new ArrayList<>();
    public ActivityController<MainActivity> main;
    private int startId;

    public Host() throws Exception {
        backend = new BackendServer();
        RecordingWebView.scripts.clear();
        // A new process: the mirror race reads its list afresh (the manager is kept in a static field).
        MirrorManager.instance = null;
        app.getSharedPreferences("mirror_prefs", 0).edit()
                .putString("mirrors_list", "[\"" + backend.baseUrl + "\"]").commit();
        // Binding the tunnel service reaches the one instance the host runs.
        VpnTunnelService tunnel = service(VpnTunnelService.class, new Intent(app, VpnTunnelService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VpnTunnelService.class),
                new ComponentName(app, VpnTunnelService.class), tunnel.onBind(new Intent(app, VpnTunnelService.class)));
    }

    /** Launches MainActivity as the launcher would, and lets the page finish loading. */
    public MainActivity start(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.add(main.get());
        pump(300);
        return main.get();
    }

    public WebView webView() {
        return main.get().webView;
    }

    /** Posts a bridge message as the page does, then runs the app for the given time. */
    public void post(String message, long millis) {
        ((WebAppBridge) shadowOf(webView()).getJavascriptInterface("AndroidBridge")).postMessage(message);
        pump(millis);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls, Intent intent) {
        ServiceController<T> c = (ServiceController<T>) services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
            events.add("service created " + cls.getSimpleName());
        }
        return c.get();
    }

    /** Runs the main looper alongside real time, delivering what the app starts. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            deliver();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver() {
        ShadowApplication shadowApp = shadowOf(app);
        String url = shadowOf(webView()).getLastLoadedUrl();
        if (url != null && !url.equals(loadedUrl) && !url.startsWith("javascript:")) {
            loadedUrl = url;
            android.webkit.WebViewClient client = shadowOf(webView()).getWebViewClient();
            client.onPageStarted(webView(), url, null);
            client.onPageFinished(webView(), url);
        }
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                service(cls, i);
                services.get(cls).withIntent(i).startCommand(0, ++startId);
                events.add("service started " + cls.getSimpleName() + " " + i.getAction());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
            events.add("activity started " + i);
            String cls = i.getComponent() == null ? null : i.getComponent().getClassName();
            if (MainActivity.class.getName().equals(cls) && main != null) {
                main.newIntent(i);
            } else if (ConnectActivity.class.getName().equals(cls)) {
                activities.add(Robolectric.buildActivity(ConnectActivity.class, i).setup().get());
            } else if (BoxActivity.class.getName().equals(cls)) {
                activities.add(Robolectric.buildActivity(BoxActivity.class, i).setup().get());
            }
        }
    }

    private String loadedUrl;

    public void close() {
        backend.stop();
    }
}
