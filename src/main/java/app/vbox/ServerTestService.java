/*
 * Runs a one-shot server test as a foreground service. The notification channel is created in
 * onCreate, before onStartCommand posts a foreground notification on it. onStartCommand reads the
 * server list, domain, batch size, report key and user IP from the start intent. It then
 * configures the shared ServerTestManager singleton with a wake lock, report key, user IP, stop
 * task and progress listener. Finally it posts a StartTestRunnable on the main-looper handler,
 * delayed by computeStartDelayMs according to the tunnel status. Every failed check, empty list or
 * parse error ends with stopSelf, and every path returns START_NOT_STICKY.
 */
package app.vbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import app.tasks.ContextCallback;
import runtime.AppRuntime;
import util.AppUtils;

/**
 * Foreground service that runs the server test batches. The start of the test
 * is deferred so the VPN/Xray tunnel can settle first.
 */
public class ServerTestService extends Service {
    private static final String TAG = "ServerTestService";
    private static final long DEFAULT_SERVER_TEST_START_DELAY_MS = 500;
    private static final long STARTING_TUNNEL_SERVER_TEST_START_DELAY_MS = 1600;
    private static final long CONNECTED_TUNNEL_SERVER_TEST_START_DELAY_MS = 3200;

    public long startTimeMs = 0;
    /**
     * Bound to the main looper, so the deferred start posted in onStartCommand runs on the main
     * thread once its delay expires.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        String channelName;
        // The channel name follows the raw UI language code; any code not listed, including
        // unknown ones, falls back to the English default.
        switch (AppUtils.getUiLanguage(this)) {
            case "fa":
                channelName = "آزمایش سرورها";
                break;
            case "ar":
                channelName = "اختبار الخوادم";
                break;
            case "ru":
                channelName = "Тест серверов";
                break;
            case "tr":
                channelName = "Sunucu testi";
                break;
            case "cn":
                channelName = "服务器测试";
                break;
            case "es":
                channelName = "Prueba de servidores";
                break;
            case "fr":
                channelName = "Test des serveurs";
                break;
            case "ko":
                channelName = "서버 테스트";
                break;
            case "de":
                channelName = "Server-Test";
                break;
            case "pt-br":
                channelName = "Teste de servidores";
                break;
            case "it":
                channelName = "Test server";
                break;
            case "uk":
                channelName = "Тест серверів";
                break;
            case "id":
                channelName = "Uji server";
                break;
            case "vi":
                channelName = "Kiểm tra máy chủ";
                break;
            case "km":
                channelName = "សាកល្បងម៉ាស៊ីនមេ";
                break;
            case "el":
                channelName = "Δοκιμή διακομιστών";
                break;
            case "ga":
                channelName = "Tástáil freastalaithe";
                break;
            case "az":
            case "uz":
                channelName = "Server testi";
                break;
            case "da":
                channelName = "Servertest";
                break;
            case "kk":
                channelName = "Сервер тесті";
                break;
            default:
                channelName = "Server test";
                break;
        }
        // Low-importance channel for the foreground server-test notification.
        NotificationChannel channel = new NotificationChannel(
                "ServerTestChannel",
                channelName,
                NotificationManager.IMPORTANCE_LOW
        );
        // The channel id used here must match the one in buildNotification; otherwise the
        // foreground notification would have no channel to post to.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Notification shown while the foreground server test runs.
     */
    public final Notification buildNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "ServerTestChannel")
                .setContentTitle("VPN BOX")
                .setContentText(localizeCloudflareTestText("testing"))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true);
        return builder.build();
    }

    /**
     * Only two keys are translated, and they pick the language differently. "available" normalizes
     * the UI language first, while "testing" switches on the raw code. Any other key is returned
     * as given: "done" gives back "done". A null key matches neither equals check, so it comes
     * back as null.
     */
    public final String localizeCloudflareTestText(String key) {
        if ("available".equals(key)) {
            switch (AppUtils.normalizeLanguage(AppUtils.getUiLanguage(this))) {
                case "ar":
                    return "متاح";
                case "az":
                    return "Mövcud";
                case "cn":
                    return "可用";
                case "da":
                    return "Tilgængelig";
                case "de":
                    return "Verfügbar";
                case "el":
                    return "Διαθέσιμο";
                case "es":
                case "fr":
                    return "Disponible";
                case "fa":
                    return "در دسترس";
                case "ga":
                    return "Ar fáil";
                case "id":
                    return "Tersedia";
                case "it":
                    return "Disponibile";
                case "kk":
                    return "Қолжетімді";
                case "km":
                    return "មាន";
                case "ko":
                    return "사용 가능";
                case "ru":
                case "uk":
                    return "Доступно";
                case "tr":
                    return "Kullanılabilir";
                case "uz":
                    return "Mavjud";
                case "vi":
                    return "Khả dụng";
                case "pt-br":
                    return "Disponível";
                default:
                    return "Available";
            }
        }
        // Reached only when the key is not "available", so this check leaves the "testing"
        // translation as the sole remaining case.
        if (!"testing".equals(key)) {
            return key;
        }
        switch (AppUtils.getUiLanguage(this)) {
            case "fa":
                return "در حال آزمایش سرورها…";
            case "ar":
                return "جارٍ اختبار الخوادم…";
            case "ru":
                return "Тестирование серверов…";
            case "tr":
                return "Sunucular test ediliyor…";
            case "cn":
                return "正在测试服务器…";
            case "es":
                return "Probando servidores…";
            case "fr":
                return "Test des serveurs…";
            case "ko":
                return "서버 테스트 중…";
            case "de":
                return "Server werden getestet…";
            case "pt-br":
                return "Testando servidores…";
            case "it":
                return "Test dei server…";
            case "uk":
                return "Тестування серверів…";
            case "id":
                return "Menguji server…";
            case "vi":
                return "Đang kiểm tra máy chủ…";
            case "km":
                return "កំពុងសាកល្បងម៉ាស៊ីនមេ…";
            case "el":
                return "Δοκιμή διακομιστών…";
            case "ga":
                return "Freastalaithe á dtástáil…";
            case "az":
                return "Serverlər yoxlanılır…";
            case "da":
                return "Tester servere…";
            case "kk":
                return "Серверлер тексерілуде…";
            case "uz":
                return "Serverlar tekshirilmoqda…";
            default:
                return "Testing servers…";
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action stops the service at once, so only an explicit start
        // request runs a test.
        if (intent == null || !"ms.f2p.vbox.action.START_TEST".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Run the test as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 the foreground start goes through ForegroundNotifier; older versions use
            // id 101 directly. That id is the same one the progress listener later notifies on.
            foreground.ForegroundNotifier.startForeground(
                    this,
                    buildNotification());
        } else {
            startForeground(101, buildNotification());
        }

        String serversJson = intent.getStringExtra("servers");
        String domain = intent.getStringExtra("domain");
        // When the extra is absent, batches default to 15 servers.
        int batchSize = intent.getIntExtra("batch_size", 15);
        String reportKey = intent.getStringExtra("report_key");
        String userIp = intent.getStringExtra("user_ip");

        // Logs only whether a report key is present, never its value.
        SentryLogcatAdapter.d(TAG, "onStartCommand: domain=" + domain + ", reportKey=" + (reportKey != null ? "present" : "null") +
                ", batchSize=" + batchSize + ", serversJson length=" + (serversJson != null ? serversJson.length() : 0));

        // Servers and domain are both required. The service is already in the foreground by this
        // point, so stopSelf is what ends it.
        if (serversJson == null || domain == null) {
            SentryLogcatAdapter.w(TAG, "Missing required parameters: serversJson=" + (serversJson != null ? "present" : "null") +
                    ", domain=" + (domain != null ? "present" : "null"));
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // A malformed list throws JSONException here, which the first catch handles before any
            // manager state changes.
            JSONArray serversArray = new JSONArray(serversJson);
            SentryLogcatAdapter.d(TAG, "Parsed " + serversArray.length() + " servers from JSON");

            // The manager is a shared singleton, so every field set below overwrites what an
            // earlier run left there.
            ServerTestManager manager = ServerTestManager.getInstance();

            // Partial wake lock handed to the manager for the test run.
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // Creating the wake lock does not acquire it. Because reference counting is off,
                // one release frees it however many times it was acquired.
                manager.wakeLock = pm.newWakeLock(
                    android.os.PowerManager.PARTIAL_WAKE_LOCK, "VPNBOX:SpeedTest");
                manager.wakeLock.setReferenceCounted(false);
            }

            // A null or empty key leaves the manager's existing reportKey unchanged rather than
            // clearing it; the same holds for userIp below.
            if (reportKey != null && !reportKey.isEmpty()) {
                manager.reportKey = reportKey;
                SentryLogcatAdapter.d(TAG, "ReportKey set");
            } else {
                SentryLogcatAdapter.w(TAG, "ReportKey is null or empty! Results will not be sent to backend.");
            }
            if (userIp != null) {
                manager.userIp = userIp;
            }

            // The manager is given a stop task built from this service instance.
            manager.stopTask = new app.vbox.ServiceStopper(this, 0);

            // Re-posts the foreground notification on progress updates.
            manager.progressListener = new ContextCallback(0, this) {
                @Override
                public void onProgress(int progress, int total, int failed) {
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    if (nm != null) {
                        nm.notify(101, buildNotification());
                    }
                }
            };

            // Nothing to test: stop right away.
            if (serversArray.length() == 0) {
                // By now the wake lock, listener and stop task are already set on the manager;
                // only the start is skipped.
                SentryLogcatAdapter.w(TAG, "Servers array is empty! Nothing to test.");
                stopSelf();
                return START_NOT_STICKY;
            }

            // Defer the test start so the VPN/Xray tunnel can settle.
            long delayMs = computeStartDelayMs();
            if (delayMs > 0) {
                SentryLogcatAdapter.d(TAG, "deferring addTasks by " + delayMs + "ms (VPN/Xray settle)");
            }
            // Captures the parsed array and parameters so the later run uses this request's
            // values, not the manager's.
            StartTestRunnable pendingStart = new StartTestRunnable(
                    this, manager, serversArray, domain, batchSize);
            // A delay of 0 still posts asynchronously, so onStartCommand always returns before the
            // test begins.
            handler.postDelayed(pendingStart, delayMs);
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "Failed to parse servers JSON", e);
            stopSelf();
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Unexpected error in onStartCommand", e);
            stopSelf();
        }

        // One-shot test: not recreated if the system kills the service.
        return START_NOT_STICKY;
    }

    /** Starts the deferred server test batches on the manager. */
    private class StartTestRunnable implements Runnable {
        private final Context context;
        private final ServerTestManager manager;
        private final JSONArray serversArray;
        private final String domain;
        private final int batchSize;

        StartTestRunnable(Context context, ServerTestManager manager,
                          JSONArray serversArray, String domain, int batchSize) {
            // Holds the application context rather than the service itself.
            this.context = context.getApplicationContext();
            this.manager = manager;
            this.serversArray = serversArray;
            this.domain = domain;
            this.batchSize = batchSize;
        }

        @Override
        public void run() {
            // addTasks blocks (bind, IPC), so it runs on its own thread, not on the main looper.
            new BackgroundTask(ServerTestService.this, manager, serversArray, domain, batchSize, 0).run();
        }
    }

    /**
     * Chooses the start delay from the tunnel status. For example, status 2 gives 3200 ms, status
     * 0 or 3 gives 500 ms, and a failed status call gives 1200 ms.
     */
    public final long computeStartDelayMs() {
        try {
            AppRuntime runtime = AppRuntime.getInstance();
            // Binds before reading service, which can still be null right after the bind call;
            // that case takes the 1600 ms branch.
            runtime.bind(getApplicationContext());
            IVpnTunnelService service = runtime.service;
            // No tunnel service in AppRuntime yet: wait 1600 ms, longer than the 500 ms default,
            // since the tunnel state is unknown.
            if (service == null) return STARTING_TUNNEL_SERVER_TEST_START_DELAY_MS;
            // A remote call that can throw RemoteException, handled by the catch below.
            int state = service.getStatus();
            // Tunnel states that need the longer settle time.
            if (state == 1
                    || state == 2
                    || state == 4) {
                return CONNECTED_TUNNEL_SERVER_TEST_START_DELAY_MS;
            }
            return DEFAULT_SERVER_TEST_START_DELAY_MS;
        } catch (RemoteException e) {
            SentryLogcatAdapter.w(TAG, "computeServerTestStartDelayMs", e);
            // Falls between the 500 ms default and the 3200 ms connected delay, since the tunnel
            // state could not be read.
            return 1200;
        }
    }

    /** No-arg Runnable that stops this service. */
    private class ServiceStopper implements Runnable {
        private final ServerTestService srv;

        /**
         * Keeps the service it will stop; this class does no other work.
         */
        ServiceStopper(ServerTestService srv) { this.srv = srv; }

        @Override
        public void run() {
            // Remove the foreground notification, then stop the service.
            srv.stopForeground(true);
            // stopForeground(true) runs first and removes the notification, so none is left behind
            // once the service stops.
            srv.stopSelf();
        }
    }
}
