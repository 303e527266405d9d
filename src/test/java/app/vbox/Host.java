package app.vbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.report.DiagnosticsHelper;

import backend.BackendServer;

import libXray.LibXray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import runtime.AppRuntime;
import shadows.ShadowTProxyService;
import shadows.ShadowVpnServiceBuilder;

/**
 * Plays the system's part around the app under Robolectric: the backend stand-in, started and bound
 * services, started activities, the page load, and the main looper with real time. Each host is one run of
 * the app's process: it starts from a fresh process state and close() ends it.
 */
public final class Host {
    public final BackendServer backend;
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> events = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<Activity> activities = new ArrayList<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    public ActivityController<MainActivity> main;
    private int startId;

    public Host() throws Exception {
        newProcess();
        backend = new BackendServer();
        app.getSharedPreferences("mirror_prefs", Context.MODE_PRIVATE).edit()
                .putString("mirrors_list", "[\"" + backend.baseUrl + "\"]").commit();
        service(VpnTunnelService.class, new Intent(app, VpnTunnelService.class));
    }

    /**
     * What the app (and the stand-ins for the system) keep in statics for the process's life starts empty, as in
     * a new process: Robolectric runs every test in one JVM, an earlier run may have left a running Xray behind.
     */
    private static void newProcess() throws Exception {
        RecordingWebView.scripts.clear();
        LibXray.stopXray();
        UnifiedXrayManager.instance = null;
        UnifiedXrayManager.appContext = null;
        UnifiedXrayManager.vpnServiceRef = null;
        AppRuntime runtime = AppRuntime.getInstance();
        runtime.service = null;
        runtime.boundContext = null;
        runtime.listeners.clear();
        GenericWrapper.instance = null;
        MirrorManager.instance = null;
        ServerTestManager.instance = null;
        MainActivity.userIp = null;
        ConnectActivity.vpnListeners.clear();
        synchronized (App.activities) {
            App.activities.clear();
        }
        VpnTunnelService.statusCode = 0;
        XrayCoreService.sStopRequested = false;
        DiagnosticsHelper.enabled = false;
        ShadowTProxyService.running = false;
        ShadowTProxyService.stats = new long[4];
        ShadowVpnServiceBuilder.refused = false;
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Launches MainActivity as the launcher would, and lets the page finish loading. */
    public MainActivity start(Intent intent) {
        main = launch(MainActivity.class, intent);
        pump(300);
        return main.get();
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        activities.add(c.get());
        return c;
    }

    public WebView webView() {
        return main.get().webView;
    }

    /** The page's bridge object, as MainActivity attaches it to the WebView. */
    public WebAppBridge bridge() {
        return (WebAppBridge) shadowOf(webView()).getJavascriptInterface("AndroidBridge");
    }

    /** Posts a bridge message as the page does, then runs the app for the given time. */
    public void post(String message, long millis) {
        bridge().postMessage(message);
        pump(millis);
    }

    /** Runs the app until the condition holds; fails after 15 s. */
    public void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 15 s");
            pump(50);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls, Intent intent) {
        ServiceController<T> c = (ServiceController<T>) services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
            created.add(c.get());
            events.add("service created " + cls.getSimpleName());
            if (cls == VpnTunnelService.class) {
                // Binding the tunnel service reaches the instance the host runs.
                Intent bind = new Intent(app, VpnTunnelService.class);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(app, VpnTunnelService.class), c.get().onBind(bind));
            }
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
        WebView view = webView();
        String url = shadowOf(view).getLastLoadedUrl();
        if (url != null && !url.equals(loadedUrls.get(view)) && !url.startsWith("javascript:")) {
            loadedUrls.put(view, url);
            android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        }
        // A started service that stopped itself or was stopped is destroyed once nothing binds it; a start
        // after that creates a new one.
        for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
            String name = i.getComponent().getClassName();
            stopped.add(name);
            events.add("service stopped " + name.substring(name.lastIndexOf('.') + 1));
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            Service s = services.get(cls).get();
            if (shadowOf(s).isStoppedBySelf()) stopped.add(cls.getName());
            boolean bound = cls == VpnTunnelService.class && AppRuntime.getInstance().boundContext != null;
            if (stopped.contains(cls.getName()) && !bound) {
                stopped.remove(cls.getName());
                services.remove(cls).destroy();
                events.add("service destroyed " + cls.getSimpleName());
            }
        }
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                // A new start makes it a started service again, whatever stop came before.
                stopped.remove(cls.getName());
                ReflectionHelpers.setField(shadowOf(service(cls, i)), "selfStopped", false);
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
                launch(ConnectActivity.class, i);
            } else if (BoxActivity.class.getName().equals(cls)) {
                launch(BoxActivity.class, i);
            }
        }
    }

    private final Map<WebView, String> loadedUrls = new HashMap<>();
    private final Set<String> stopped = new HashSet<>();
    private final List<Service> created = new ArrayList<>();

    /**
     * Ends the run as the end of the process would: its screens, the tunnel binding, Xray, services, backend. A
     * server test's worker, which ends by stopping its service (one already stopped too), is let finish first: it
     * would go on to restore Xray through the next run's bound service.
     */
    public void close() {
        for (long end = System.currentTimeMillis() + 15000; created.stream().anyMatch(s -> s instanceof ServerTestService
                && !shadowOf(s).isStoppedBySelf()) && System.currentTimeMillis() < end; ) {
            pump(50);
        }
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) controllers.get(i).close();
        }
        AppRuntime runtime = AppRuntime.getInstance();
        if (runtime.boundContext != null) runtime.boundContext.unbindService(runtime);
        if (UnifiedXrayManager.instance != null) UnifiedXrayManager.instance.stopXray();
        LibXray.stopXray();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        backend.stop();
    }
}
