/*
 * Hosts the main WebView app and connects it to the native tunnel service, deep links, push
 * extras, downloads, launcher icons and Play in-app updates. Structured messages to the page go
 * through dispatchToWebApp, which wraps a JSON payload in a channel envelope and posts a call to
 * window.__dispatchFromAndroid. In the other direction, the handle…Action methods take an action
 * name plus JSON data and act on it. Readiness flags control delivery: loadStartUrl sets
 * startUrlLoaded and the page's system "ready" action sets webAppReady, and pushVpnStatus,
 * flushPendingDeeplink, flushPendingFrame and pushSettingsUpdate drop, hold or retry work until
 * those flags allow it. Tunnel state lives in vpnStatus and statusSource, written only by
 * setVpnStatus and by the reconciliation in handleVpnAction. The bound service is reached through
 * the AppRuntime singleton, which is bound in onCreate and onResume and unbound in onDestroy.
 */
package app.vbox;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.EdgeToEdge;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import auth.AuthorizeHelper;

import java.util.concurrent.Executor;

import io.sentry.instrumentation.file.SentryFileOutputStream;
import androidx.core.view.ViewCompat;
import com.google.firebase.analytics.FirebaseAnalytics;

import compat.GenericWrapperApi31;

import androidx.core.view.WindowCompat;

import util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.report.DiagnosticsHelper;
import report.ResourceUsage;

import runtime.AppRuntime;

import status.TunnelStatus;

/**
 * The same code also runs when the instance is a BoxActivity, and several methods branch on that
 * with instanceof. A box window loads its HTML file straight into its own WebView. The main screen
 * instead forwards box files to the web app as FRAME messages and deletes the stored vpnbox.html
 * each time it is created.
 */
public class MainActivity extends ComponentActivity {

    /**
     * Static, so every instance of this activity shares it. pushObservatoryPingsToWeb sends it to
     * the ping report, with an empty string when it is still null.
     */
    public static String userIp;
    /**
     * Static switch for extra diagnostics. When it is set, logBridge also posts its on-screen task
     * and dispatchToWebApp writes an "OUT [ray] type:action" trace line. When it is false, only
     * the plain logcat line is written.
     */
    public static boolean debugTraceEnabled;
    /**
     * Read only in onDestroy. When it is true, closing the activity also stops the tunnel. If the
     * service is not bound at that moment, pendingStop is set and a rebind is requested instead.
     */
    public static boolean stopServiceOnDestroy;

    public WebView webView;
    /**
     * Volatile, so a value written on the main thread in onCreate is visible to any other thread
     * that reads the field.
     */
    public volatile String userAgent;
    /**
     * Volatile cache of the geo API base. saveGeoApiBaseUrl fills it, and getGeoIpCheckUrl fills
     * it lazily from the "geo_api_base_url" preference when it is empty.
     */
    public volatile String geoApiBaseUrl;
    /**
     * Volatile cache of the IP-check endpoint. getGeoIpCheckUrl returns it first, before looking
     * at preferences or deriving a URL from the base.
     */
    public volatile String geoIpCheckUrl;
    public com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
    /**
     * Null means gesture navigation was detected, and applyBottomInset then writes 0px. Otherwise
     * it holds a third of the system navigation bar height in pixels, or 0 when that resource is
     * missing.
     */
    public Integer bottomNavBarHeight;
    /**
     * pushVpnStatus and pushSettingsUpdate do nothing until this is true. onDestroy sets it back
     * to false.
     */
    public boolean webViewReady = false;
    /**
     * Set by the system "ready" action from the page. Deep links, frames, settings and status
     * messages wait for it, and onResume re-applies status only once it is true.
     */
    public boolean webAppReady = false;
    /**
     * Set once the first page load has been issued, either by loadStartUrl or by a box window
     * loading its file. loadStartUrl returns early when it is already true, so the start URL is
     * never loaded twice.
     */
    public boolean startUrlLoaded = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * setVpnStatus compares new values against this field to detect a change. handleVpnAction
     * treats status 2 the same as 3 when it decides between a fresh start and a switch of a
     * running tunnel.
     */
    public int vpnStatus = 1; // 1 = отключено, 3 = подключено
    /**
     * Compared together with vpnStatus, so a move from APP to SYSTEM with the same number still
     * counts as a change and is pushed. SYSTEM is used when the status comes from checkSystemVpn.
     */
    public TargetScope statusSource = TargetScope.APP;
    /**
     * No path in this class stores 0 through setVpnStatus. This makes the first non-delayed
     * pushVpnStatus always differ from it and send set_status.
     */
    public int lastDispatchedStatus = 0; // force dispatch на первой загрузке
    /**
     * Marks a stop request that arrived while the service was unbound. The "stop" action and
     * onDestroy set it and then call bind, and a successful "stop" clears it.
     */
    public boolean pendingStop = false;
    /**
     * Start task kept while a running tunnel is being stopped for a restart. The posted follow-up
     * tasks run it later. Direct start paths clear it after running the task themselves.
     */
    public VpnStartTask pendingStart = null;

    /**
     * Changed only by checkSystemVpn, and set when any network reports TRANSPORT_VPN.
     * syncStatusFromService falls back to it for the status when the service is missing or the
     * remote call fails.
     */
    public boolean systemVpnActive = false;
    public ConnectivityManager connectivityManager;
    /**
     * Last category returned by currentNetworkType, such as "wifi" or "cellular". onCreate seeds
     * it, so the first scheduleNetworkRecheck compares against a real value instead of only
     * recording one.
     */
    public String networkType = null;
    public NetworkChangeCallback networkCallback;
    /**
     * Debounced recheck posted 1200 ms after a network category change. It is removed before each
     * repost and again in onDestroy.
     */
    public final MainActivityTask networkCheckTask = new MainActivityTask(this, 15);

    /**
     * Deep link waiting for the web app. handleDeepLink fills it and flushPendingDeeplink clears
     * it after a successful dispatch. Only one is held at a time, so a newer link replaces an
     * undelivered older one.
     */
    public String pendingDeeplink = null;
    public String pendingFrame = null;
    // Ray ID для сквозного трейсинга (Native+WebApp)
    public String rayId = null;
    // Дедупликация: только один fetchConnectionInfo в очереди
    public final AtomicBoolean connectionFetchInProgress = new AtomicBoolean(false);
    // lastPingsPushTime — время последней отправки pings в WebApp,
    // lastObservatoryRefreshTime — троттлинг refresh при возврате в приложение.
    public long lastPingsPushTime = 0L;
    /**
     * Written only when requestObservatoryRefresh actually posts a refresh, so skipped attempts do
     * not extend the 12 s throttle window.
     */
    public long lastObservatoryRefreshTime = 0L;
    // Пинги Observatory (очищаются при старте/остановке push-loop)
    public final ConcurrentHashMap<String, LongPair> observatoryPings = new ConcurrentHashMap<>();
    /**
     * Posted 2500 ms after the status becomes 3, and removed when it becomes 1 and in onDestroy.
     * Each start clears observatoryPings first, so results from an earlier connection are not
     * mixed in.
     */
    public final ObservatoryLoop observatoryPushTask = new ObservatoryLoop(this);
    // SOCKS-прокси для HTTP-клиента (задаётся в handleSetProxy)
    public java.net.Proxy socksProxy = null;
    /**
     * Cached client that getHttpClient rebuilds whenever socksProxy no longer matches it.
     * applySocksPort evicts its connection pool when a new SOCKS port is applied.
     */
    public okhttp3.OkHttpClient httpClient = null;
    /**
     * Flag only. handleSetProxy sets it when a proxy is applied and a WebView exists, and
     * syncStatusFromService clears it on disconnect. Nothing here routes WebView traffic through
     * the proxy.
     */
    public boolean proxyActive = false;
    // Приёмник прогресса/завершения загрузок
    public final DownloadReceiver downloadReceiver = new DownloadReceiver(this);
    /**
     * Added to AppRuntime in onCreate and removed again in onDestroy.
     */
    public final MainServiceListener vpnServiceListener = new MainServiceListener(this);
    /**
     * Added to ConnectActivity.vpnListeners with addIfAbsent in onCreate, so recreating the
     * activity never registers it twice. onDestroy removes it.
     */
    public final VpnStateListener vpnStateListener = new VpnStateListener(this);

    // Кэшируем key
    public String vpnboxKey = null;

    public final StatusPoller statusPollTask = new StatusPoller(this);

    // === Handlers / Tasks helpers ===
    public final DelayedMainUpdate webViewStatusTask = new DelayedMainUpdate(this);
    /**
     * Retry task for flushPendingDeeplink. It is posted 120 ms later while the page is not ready,
     * or 5 s after a status dispatch. It is removed before each repost, so at most one copy is
     * pending.
     */
    public final MainActivityTask deeplinkRetryTask = new MainActivityTask(this, 0);

    /**
     * The first successful call stores a 32-character hex id under "device_id", and later calls
     * just return it. The id is derived from the DRM device unique id when that is readable, and
     * otherwise from ANDROID_ID plus build fields. If anything in that path throws, a random
     * 32-character id is returned instead. That id is kept separately under "device_id_fallback"
     * and is stable across calls, but a later call that succeeds stores and returns the hashed id.
     */
    public static String getDeviceId(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("codebox_prefs", MODE_PRIVATE);
            String deviceId = prefs.getString("device_id", null);
            if (deviceId == null || deviceId.isEmpty()) {
                String hashedId = null;
                try {
                    // Стабильный идентификатор через MediaDrm (Widevine)
                    UUID widevineUuid = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
                    // The try/finally around the property read closes the DRM object even when the
                    // read throws, so no session stays open.
                    MediaDrm drm = new MediaDrm(widevineUuid);
                    byte[] deviceUniqueId;
                    try {
                        deviceUniqueId = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                    } finally {
                        drm.close();
                    }
                    if (deviceUniqueId != null) {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        byte[] hashBytes = digest.digest(deviceUniqueId);
                        StringBuilder hexString = new StringBuilder();
                        for (byte hashByte : hashBytes) {
                            // The %02x format on a byte always yields two lowercase digits. A
                            // negative byte such as -1 is printed as "ff", so the 32 hash bytes
                            // become exactly 64 characters.
                            String hex = String.format("%02x", hashByte);
                            hexString.append(hex);
                        }
                        // Keeps the first 32 of the 64 hex characters, which is the first 16 bytes
                        // of the SHA-256 hash.
                        hashedId = hexString.toString().substring(0, 32);
                    }
                } catch (Exception e) {
                    // игнор, ниже фоллбек
                }
                
                // Reached when the DRM path threw or returned no id. Each null build field is
                // replaced by a fixed word, so the concatenated string, and therefore its hash, is
                // the same on every call on one device.
                if (hashedId == null) {
                    // Фоллбек на ANDROID_ID, если MediaDrm недоступен
                    String base = android.provider.Settings.Secure.getString(
                            context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    String model = Build.MODEL != null ? Build.MODEL : "nomodel";
                    String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "nomanufacturer";
                    String board = Build.BOARD != null ? Build.BOARD : "noboard";
                    String brand = Build.BRAND != null ? Build.BRAND : "nobrand";
                    String device = Build.DEVICE != null ? Build.DEVICE : "nodevice";
                    String fallback = (base != null ? base : "unknown") + model + manufacturer + board + brand + device;
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] hashBytes = digest.digest(fallback.getBytes("UTF-8"));
                    StringBuilder hexString = new StringBuilder();
                    for (byte hashByte : hashBytes) {
                        String hex = String.format("%02x", hashByte);
                        hexString.append(hex);
                    }
                    hashedId = hexString.toString().substring(0, 32);
                }
                deviceId = hashedId;
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background. The next call reads the id back even before that write finishes.
                prefs.edit().putString("device_id", deviceId).apply();
                // The diagnostics user context is refreshed only when a new id was just created.
                DiagnosticsHelper.setSentryUserContext(context);
            }
            return deviceId;
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Error generating device_id", e);
            // Фоллбек на случайный UUID, если даже генерация хеша упала
            SharedPreferences prefs = context.getSharedPreferences("codebox_prefs", MODE_PRIVATE);
            String fallback = prefs.getString("device_id_fallback", null);
            if (fallback == null) {
                fallback = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 32);
                prefs.edit().putString("device_id_fallback", fallback).apply();
            }
            return fallback;
        }
    }

    /**
     * Сохранить выбранный веб-сервер из connect action в GenericWrapper.
     */
    public static void persistSelectedServer(@Nullable JSONObject serverJson) {
        try {
            // A null input, or a server with neither a link nor a config object, leaves the saved
            // settings untouched. Any exception is only logged, so a bad payload never reaches the
            // caller.
            if (serverJson == null) return;
            String link = serverJson.optString("link", null);
            String name = serverJson.optString("name", null);
            if (name == null || name.isEmpty()) name = "VPN";
            String subtitle = serverJson.optString("subtitle", null);
            JSONObject config = serverJson.optJSONObject("config");
            if ((link == null || link.isEmpty()) && config == null) return;
            // The link is preferred, and the config object is serialized only when no link exists.
            // With link empty and config {"a":1}, the stored payload is the string {"a":1}. A
            // missing name becomes "VPN".
            String payloadForClient = (link != null && !link.isEmpty()) ? link : config.toString();
            ServerProfile profile = new ServerProfile(name, payloadForClient);
            if (subtitle != null && !subtitle.isEmpty()) {
                profile.extra = subtitle;
            }
            GenericWrapper.getInstance().saveSettings(new SavedServer(profile));
            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "persistSelectedServerForQuickConnect: " + name);
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "persistSelectedServerForQuickConnect", e);
        }
    }

    /**
     * Инъекция Android-параметров в WebView (runtime config, без пересборки HTML).
     * Собирает информацию об устройстве и инжектит в window.androidParams.
     */
    public static void injectAndroidParams(MainActivity activity, WebView view, @Nullable String pushToken) {
        // Returns quietly on a null view. Any failure while building or running the script is
        // swallowed, so injection never disrupts the activity.
        if (view == null) return;
        try {
            String deviceId = getDeviceId(activity);

            // Базовые поля, ожидаемые WebApp
            org.json.JSONObject params = new org.json.JSONObject();
            params.put("device_id", deviceId);
            // An absent token is written as JSON null rather than left out, so the page always
            // finds the push_token key.
            params.put("push_token", pushToken == null ? org.json.JSONObject.NULL : pushToken);

            // device_info — диагностика устройства (ключи в snake_case)
            org.json.JSONObject deviceInfo = new org.json.JSONObject();
            deviceInfo.put("os", "android");
            deviceInfo.put("os_version", Build.VERSION.RELEASE);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("sdk_int", Build.VERSION.SDK_INT);

            // Языки системы: device_language — основной (primary), system_languages — список всех.
            android.content.res.Configuration cfg = activity.getResources().getConfiguration();
            org.json.JSONArray systemLanguages = new org.json.JSONArray();
            String primary = null;
            android.os.LocaleList locales = cfg.getLocales();
            // The first locale in the list becomes device_language, and every tag is collected in
            // order. A list of en-US then ru gives device_language "en-US" and system_languages
            // ["en-US","ru"].
            for (int i = 0; i < locales.size(); i++) {
                String tag = locales.get(i).toLanguageTag(); // ru, en-US, zh-CN, ...
                systemLanguages.put(tag);
                if (primary == null) {
                    primary = tag;
                }
            }
            // Only when the locale list is empty does the code fall back to the deprecated single
            // locale, which then fills both fields.
            if (primary == null) {
                //noinspection deprecation
                Locale locale = cfg.locale;
                if (locale != null) {
                    primary = locale.toLanguageTag();
                    systemLanguages.put(primary);
                }
            }
            if (primary != null) {
                deviceInfo.put("device_language", primary);
            }
            if (systemLanguages.length() > 0) {
                deviceInfo.put("system_languages", systemLanguages);
            }

            // Источник установки: из Play (com.android.vending) или апк
            deviceInfo.put("install_source", activity.isPlayStoreInstall() ? "store" : "apk");

            params.put("device_info", deviceInfo);

            String jsonStr = params.toString();
            
            StringBuilder js = new StringBuilder();
            // JSONObject.toString produces a valid JavaScript object literal, so it can be placed
            // straight into the script. The optional codebox mirror and update callback run only
            // if the page defines them.
            js.append("window.androidParams = ").append(jsonStr).append(";");
            js.append("if(window.codebox) { window.codebox.initData = window.androidParams; }");
            js.append("if(window.onAndroidParamsUpdate) { window.onAndroidParamsUpdate(window.androidParams); }");
            js.append(" window.app_version = '1.2.3';");
            
            view.evaluateJavascript(js.toString(), null);
        } catch (Exception ignored) {
            // не мешаем приложению, если что-то пошло не так
        }
    }

    /**
     * True only when the installer package is the Play Store's. Sideloaded installs report another
     * installer or null. Any exception, for example an unknown package, gives false.
     */
    public boolean isPlayStoreInstall() {
        try {
            String installer = getPackageManager().getInstallerPackageName(getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }

    /** Запуск in-app обновления из Play */
    public static void checkForAppUpdate(MainActivity activity) {
        // Both guards return silently. Without an update manager or a Play install there is
        // nothing to check, and no callback is registered.
        if (activity.appUpdateManager == null) {
            return;
        }
        if (!activity.isPlayStoreInstall()) {
            return;
        }
        // Проверяем обновления только для установки из Play Store
        com.google.android.gms.tasks.CompletableTask appUpdateInfoTask = activity.appUpdateManager.getAppUpdateInfo();
        Executor executor = com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;
        // Both listeners run on the main-thread executor, so the success callback can touch the
        // activity's views and fields directly.
        appUpdateInfoTask.addOnSuccessListener(executor, new ActivityCallback(activity, 4));
        appUpdateInfoTask.addOnFailureListener(executor, new app.tasks.UpdateFailureListener(10));
    }

    public okhttp3.OkHttpClient getHttpClient() {
        java.net.Proxy proxy = socksProxy; // может быть null
        // A new client is built when none is cached, when socksProxy is set and differs from the
        // cached client's proxy, or when socksProxy is null and the cached client reports any
        // proxy object. For example, moving from a cached NO_PROXY client to a new SOCKS proxy
        // rebuilds the client with that proxy.
        if (httpClient == null || (proxy != null && !proxy.equals(httpClient.proxy())) || (proxy == null && httpClient.proxy() != null)) {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            if (proxy != null) {
                builder.proxy(proxy);
            } else {
                builder.proxy(java.net.Proxy.NO_PROXY);
            }
            httpClient = builder.build();
        }
        return httpClient;
    }

    /**
     * Each of the five launcher components is enabled only when iconMode equals its number "1" to
     * "5". Any other value, such as "auto" or "7", disables all five. DONT_KILL_APP keeps the
     * process alive while the component states change.
     */
    public void setLauncherIcon(String iconMode) {
        try {
            android.content.ComponentName defaultIcon = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityDefault");
            android.content.ComponentName newYearIcon = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityNewYear");
            android.content.ComponentName febMarIcon = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityFebMar");
            android.content.ComponentName icon4 = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityIcon4");
            android.content.ComponentName icon5 = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityIcon5");
            
            android.content.pm.PackageManager pm = getPackageManager();
            
            // Включаем выбранную иконку, остальные выключаем
            pm.setComponentEnabledSetting(defaultIcon, 
                "1".equals(iconMode) ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                android.content.pm.PackageManager.DONT_KILL_APP);
            
            pm.setComponentEnabledSetting(newYearIcon, 
                "2".equals(iconMode) ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                android.content.pm.PackageManager.DONT_KILL_APP);
            
            pm.setComponentEnabledSetting(febMarIcon, 
                "3".equals(iconMode) ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                android.content.pm.PackageManager.DONT_KILL_APP);
            
            pm.setComponentEnabledSetting(icon4, 
                "4".equals(iconMode) ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                android.content.pm.PackageManager.DONT_KILL_APP);
            
            pm.setComponentEnabledSetting(icon5, 
                "5".equals(iconMode) ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                android.content.pm.PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyLauncherIconByDate() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("vpnbox_prefs", MODE_PRIVATE);
            // The mode comes from the preference that the ic_launcher_ deep links write, with
            // "auto" as the default when nothing has been stored yet.
            String iconMode = prefs.getString("launcher_icon_mode", "auto");
            
            // Если режим не "auto", используем выбранную иконку
            if (!"auto".equals(iconMode)) {
                setLauncherIcon(iconMode);
                return;
            }
            
            // Автоматический режим — по дате
            java.util.Calendar cal = java.util.Calendar.getInstance();
            int month = cal.get(java.util.Calendar.MONTH); // 0-11 (0=январь, 11=декабрь)
            int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
            
            // 15 декабря - 30 января = NewYear
            // 01 февраля - 03 марта = FebMar
            // 04 марта - 30 апреля = Icon4
            // май - август = Icon5
            
            boolean isNewYear = (month == java.util.Calendar.DECEMBER && day >= 15) || (month == java.util.Calendar.JANUARY && day <= 30);
            boolean isFebMar = (month == java.util.Calendar.FEBRUARY && day >= 1) || (month == java.util.Calendar.MARCH && day <= 3);
            boolean isIcon4 = (month == java.util.Calendar.MARCH && day >= 4) || month == java.util.Calendar.APRIL;
            boolean isIcon5 = (month >= java.util.Calendar.MAY && month <= java.util.Calendar.AUGUST);
            
            android.content.ComponentName defaultIcon = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityDefault");
            android.content.ComponentName newYearIcon = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityNewYear");
            android.content.ComponentName febMarIcon = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityFebMar");
            android.content.ComponentName icon4 = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityIcon4");
            android.content.ComponentName icon5 = new android.content.ComponentName(this, "ms.f2p.vbox.MainActivityIcon5");
            
            android.content.pm.PackageManager pm = getPackageManager();
            
            // Приоритет: FebMar > Icon4 > Icon5 > NewYear > Default
            if (isFebMar) {
                // Включаем FebMar, выключаем все остальные
                pm.setComponentEnabledSetting(febMarIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(defaultIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(newYearIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(icon4, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(icon5, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            } else if (isIcon4) {
                // Включаем Icon4, выключаем все остальные
                pm.setComponentEnabledSetting(icon4, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(defaultIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(newYearIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(febMarIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(icon5, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            } else if (isIcon5) {
                // Включаем Icon5, выключаем все остальные
                pm.setComponentEnabledSetting(icon5, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(defaultIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(newYearIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(febMarIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(icon4, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            } else if (isNewYear) {
                pm.setComponentEnabledSetting(newYearIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(defaultIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(febMarIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(icon4, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(icon5, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            } else {
                pm.setComponentEnabledSetting(defaultIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(newYearIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(febMarIcon, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(icon4, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(icon5, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call only records the current type. A call with the same type does nothing. A real
     * change stores the new type and restarts the 1200 ms timer. So wifi, then cellular, then wifi
     * again within a second runs the recheck task only once, after the last change.
     */
    public static void scheduleNetworkRecheck(MainActivity activity) {
        String current = activity.currentNetworkType();

        if (activity.networkType == null) {
            activity.networkType = current;
            return;
        }

        // Сеть не изменилась
        if (current.equals(activity.networkType)) {
            return;
        }

        // Сеть изменилась — обновляем состояние
        activity.networkType = current;

        activity.mainHandler.removeCallbacks(activity.networkCheckTask);
        activity.mainHandler.postDelayed(activity.networkCheckTask, 1200);
    }

    /**
     * Only the vpnbox, codebox and box schemes are handled. Any other scheme, a missing URI or any
     * exception leaves the activity unchanged, because the catch swallows every Throwable.
     */
    public void handleDeepLink(@Nullable Intent intent) {
        try {
            if (intent == null) return;
            Uri data = intent.getData();
            if (data == null) return;

            String scheme = data.getScheme();
            if (scheme == null) return;

            // vpnbox://
            if ("vpnbox".equalsIgnoreCase(scheme)) {
                String host = data.getHost();

                // vpnbox://ic_launcher_{auto|1|2|3|4|5}
                if (host != null && host.startsWith("ic_launcher_")) {
                    String iconMode = "auto";
                    if ("ic_launcher_auto".equals(host)) {
                        iconMode = "auto";
                    } else if ("ic_launcher_1".equals(host)) {
                        iconMode = "1";
                    } else if ("ic_launcher_2".equals(host)) {
                        iconMode = "2";
                    } else if ("ic_launcher_3".equals(host)) {
                        iconMode = "3";
                    } else if ("ic_launcher_4".equals(host)) {
                        iconMode = "4";
                    } else if ("ic_launcher_5".equals(host)) {
                        iconMode = "5";
                    }
                    
                    getSharedPreferences("vpnbox_prefs", MODE_PRIVATE)
                            .edit()
                            .putString("launcher_icon_mode", iconMode)
                            .apply();
                    
                    applyLauncherIconByDate();
                    
                    // Получаем название режима для toast
                    String message;
                    if ("auto".equals(iconMode)) {
                        message = AppUtils.getIconLabel(MainActivity.this);
                    } else {
                        message = AppUtils.formatIconLabel(MainActivity.this, iconMode);
                    }
                    
                    // The message depends on the mode just chosen: auto uses the label computed
                    // for the current date, and other modes use a label formatted from their
                    // number.
                    runOnUiThread(new MainActivityJob(this, message, 3));
                    return;
                }

                // vpnbox://connect
                if ("connect".equals(host)) {
                    // The link is only stored and handed to flushPendingDeeplink. If the page has
                    // not loaded or is not ready, it is delivered later by the retry or by the
                    // system "ready" action.
                    pendingDeeplink = "vpnbox://connect";
                    flushPendingDeeplink();
                    return;
                }
                // vpnbox://test
                if ("test".equals(host)) {
                    runOnUiThread(new MainActivityTask(this, 8));
                    pendingDeeplink = "vpnbox://test";
                    flushPendingDeeplink();
                    return;
                }
                // vpnbox://updateList
                if ("updateList".equals(host)) {
                    pendingDeeplink = "vpnbox://updateList";
                    flushPendingDeeplink();
                    return;
                }

                // On any other vpnbox host, a key or url query parameter schedules an UpdateTask 2
                // s later. A link that has neither does nothing.
                String qpKey = data.getQueryParameter("key");
                String qpUrl = data.getQueryParameter("url");

                if (qpKey != null || qpUrl != null) {
                    mainHandler.postDelayed(
                            new UpdateTask(this, qpKey, qpUrl, 0),
                            2000L
                    );
                }
                return;
            }

            // Открытие коробки через custom-scheme, например: codebox://...
            if ("codebox".equalsIgnoreCase(scheme) || "box".equalsIgnoreCase(scheme)) {
                // The full URL is kept unchanged, so flushPendingDeeplink forwards it as a generic
                // deeplink message with is_intent true.
                pendingDeeplink = data.toString(); // кладём полный URL: codebox://...
                flushPendingDeeplink();
                return;
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronous network call on a fresh default client, not the proxied one from getHttpClient,
     * so it must run off the main thread. It returns null for a non-2xx response, a missing body,
     * a decode failure or any thrown error.
     */
    public static Bitmap fetchBitmap(String url) {
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            okhttp3.OkHttpClient client = builder.build();
            okhttp3.Request.Builder rb = new okhttp3.Request.Builder();
            rb.url(url);
            okhttp3.Request req = rb.build();
            okhttp3.Response resp = client.newCall(req).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                try (InputStream is = resp.body().byteStream()) {
                    return BitmapFactory.decodeStream(is);
                }
            }
            resp.close();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The shortcut opens BoxActivity with the box id, local file and original URL as extras.
     * MULTIPLE_TASK with NEW_DOCUMENT lets each box appear as its own task. The shortcut id is
     * "box-" plus the box id, so creating the same box again targets the same shortcut.
     */
    public void createHomeShortcut(String id, String title, @Nullable Bitmap icon, File htmlFile, String url) {
        try {
            ShortcutManager sm = getSystemService(ShortcutManager.class);
            if (sm != null) {
                Intent shortcutIntent = new Intent(this, BoxActivity.class);
                shortcutIntent.setAction(Intent.ACTION_VIEW);
                shortcutIntent.putExtra("open_box_id", id);
                shortcutIntent.putExtra("open_box_file", htmlFile.getAbsolutePath());
                shortcutIntent.putExtra("open_box_url", url); // Save original URL for path/query args
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                ShortcutInfo.Builder sib = new ShortcutInfo.Builder(this, "box-" + id)
                        .setShortLabel(title)
                        .setLongLabel(title)
                        .setIntent(shortcutIntent);
                // Without a downloaded bitmap, the app's launcher icon is used.
                if (icon != null) {
                    sib.setIcon(Icon.createWithBitmap(icon));
                } else {
                    sib.setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher));
                }
                ShortcutInfo pinned = sib.build();
                // Pinning needs launcher support and then shows a system prompt. Otherwise the
                // shortcut is added as a dynamic shortcut. The pin callback intent only opens
                // MainActivity and may be null if building it failed.
                if (sm.isRequestPinShortcutSupported()) {
                    android.app.PendingIntent pi = null;
                    try {
                        pi = android.app.PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), android.app.PendingIntent.FLAG_IMMUTABLE);
                    } catch (Throwable ignored) {}
                    sm.requestPinShortcut(pinned, pi != null ? pi.getIntentSender() : null);
                } else {
                    sm.addDynamicShortcuts(Collections.singletonList(pinned));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public void handlePushIntent(@Nullable Intent intent) {
        // Intents without extras are ignored. Each handled extra is removed afterwards, so
        // handling the same stored intent again does not reopen the link or reactivate the code.
        if (intent == null || intent.getExtras() == null) return;

        // 1. Открытие внешней ссылки (Browser)
        String openUrl = intent.getStringExtra("open_url");
        // An open_url extra wins: it is opened in an external app and the method returns, even if
        // an auto_code extra is also present.
        if (openUrl != null && !openUrl.isEmpty()) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(browserIntent);
            } catch (Exception e) {
                logBridge("[Push]", "Failed to open URL: " + e.getMessage());
            }
            intent.removeExtra("open_url");
            return;
        }

        // 2. Авто-активация кода
        String code = intent.getStringExtra("auto_code");
        if (code != null && !code.isEmpty()) {
            // Уведомляем пользователя
            String message;
            // Chooses the notice by the normalized UI language code, falling back to the default
            // text for unlisted codes. The text announces a five-second wait, which matches the
            // 5000 ms delay before the activation job runs.
            switch (AppUtils.normalizeLanguage(AppUtils.getUiLanguage(this))) {
                case "ar": message = "\u0633\u062a\u062a\u0645 \u0645\u0639\u0627\u0644\u062c\u0629 \u0627\u0644\u0631\u0645\u0632 \u062e\u0644\u0627\u0644 5 \u062b\u0648\u0627\u0646\u064d\u2026"; break;
                case "az": message = "Kod 5 saniy\u0259 \u0259rzind\u0259 i\u015fl\u0259n\u0259c\u0259k\u2026"; break;
                case "cn": message = "\u4ee3\u7801\u5c06\u5728 5 \u79d2\u540e\u5904\u7406\u2026"; break;
                case "da": message = "Koden behandles om 5 sek\u2026"; break;
                case "de": message = "Code wird in 5 Sek. verarbeitet\u2026"; break;
                case "el": message = "\u039f \u03ba\u03c9\u03b4\u03b9\u03ba\u03cc\u03c2 \u03b8\u03b1 \u03b5\u03c0\u03b5\u03be\u03b5\u03c1\u03b3\u03b1\u03c3\u03c4\u03b5\u03af \u03c3\u03b5 5 \u03b4\u03b5\u03c5\u03c4\u2026"; break;
                case "es": message = "Procesando c\u00f3digo en 5 seg\u2026"; break;
                case "fa": message = "\u06a9\u062f \u062a\u0627 \u06f5 \u062b\u0627\u0646\u06cc\u0647 \u062f\u06cc\u06af\u0631 \u067e\u0631\u062f\u0627\u0632\u0634 \u0645\u06cc\u200c\u0634\u0648\u062f\u2026"; break;
                case "fr": message = "Traitement du code dans 5 sec\u2026"; break;
                case "ga": message = "Pr\u00f3ise\u00e1lfar an c\u00f3d i gceann 5 s\u2026"; break;
                case "id": message = "Kode diproses dalam 5 dtk\u2026"; break;
                case "it": message = "Elaborazione codice in 5 sec\u2026"; break;
                case "kk": message = "\u041a\u043e\u0434 5 \u0441\u0435\u043a\u0443\u043d\u0434\u0442\u0430\u043d \u043a\u0435\u0439\u0456\u043d \u04e9\u04a3\u0434\u0435\u043b\u0435\u0434\u0456\u2026"; break;
                case "km": message = "\u179b\u17c1\u1781\u1780\u17bc\u178a\u1793\u17b9\u1784\u178f\u17d2\u179a\u17bc\u179c\u1794\u17b6\u1793\u178a\u17c6\u178e\u17be\u179a\u1780\u17b6\u179a\u1780\u17d2\u1793\u17bb\u1784\u179a\u1799\u17c8\u1796\u17c1\u179b \u17e5 \u179c\u17b7\u1793\u17b6\u1791\u17b8\u2026"; break;
                case "ko": message = "\ucf54\ub4dc\ub294 5\ucd08 \ud6c4 \ucc98\ub9ac\ub429\ub2c8\ub2e4\u2026"; break;
                case "ru": message = "\u041a\u043e\u0434 \u0431\u0443\u0434\u0435\u0442 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0430\u043d \u0447\u0435\u0440\u0435\u0437 5 \u0441\u0435\u043a\u2026"; break;
                case "tr": message = "Kod 5 saniye i\u00e7inde i\u015flenecek\u2026"; break;
                case "uk": message = "\u041a\u043e\u0434 \u0431\u0443\u0434\u0435 \u043e\u0431\u0440\u043e\u0431\u043b\u0435\u043d\u043e \u0437\u0430 5 \u0441\u0435\u043a\u2026"; break;
                case "uz": message = "Kod 5 soniya ichida ishlanadi\u2026"; break;
                case "vi": message = "M\u00e3 s\u1ebd \u0111\u01b0\u1ee3c x\u1eed l\u00fd sau 5 gi\u00e2y\u2026"; break;
                case "pt-br": message = "Processando c\u00f3digo em 5 seg\u2026"; break;
                default: message = "Code processing in 5s\u2026"; break;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            
            MainActivityJob activateTask = new MainActivityJob(this, code, 2);
            mainHandler.postDelayed(activateTask, 5000);

            intent.removeExtra("auto_code");
        }
    }

    public void logBridge(String tag, String msg) {
        // A null message is logged as the text "null", so the string operations below never see
        // null.
        String safeMsg = msg != null ? msg : "null";
        // >>> always to logcat for debugging <<<
        io.sentry.android.core.SentryLogcatAdapter.d("BridgeDebug", tag + " " + safeMsg);
        // Toast/ray — only in debug mode
        if (!debugTraceEnabled) return;

        // Короткое описание для плашки, чтобы не спамить слишком длинным текстом
        String shortMsg = tag + " " + (safeMsg.length() > 120 ? safeMsg.substring(0, 120) + "\u2026" : safeMsg);
        runOnUiThread(new AssetDownloadTask(this, shortMsg, tag, safeMsg, 0));
    }

    // ====== Низкоуровневые хелперы, чтобы убрать дубли ======

    public void putNativeState(JSONObject data,
                                boolean tunnelConnected,
                                boolean hasVpnFlag,
                                boolean socksActive,
                                @Nullable JSONObject webReq) throws JSONException {
        // Adds the activity's view of the tunnel to a diagnostics object the caller passes in.
        // native_last_status is JSON null only when vpnStatus is 0, and web_request is added only
        // when a non-empty request object is given.
        data.put("native_tunnel_connected", tunnelConnected);
        data.put("native_vpn_flag", hasVpnFlag);
        data.put("native_socks_proxy_active", socksActive);
        data.put("native_system_vpn_active", systemVpnActive);
        data.put("native_last_status",
                vpnStatus != 0 ? TunnelStatus.name(vpnStatus) : JSONObject.NULL);
        if (webReq != null && webReq.length() > 0) {
            data.put("web_request", webReq);
        }
    }

    /** Нативный socks-порт от Xray: включает прокси, сбрасывает httpClient и запрашивает состояние соединения. */
    public void applySocksPort(int socksPort) {
        // Ports of zero or below are ignored. A valid port first replaces socksProxy, then evicts
        // the old client's idle connections so they are not reused, then starts a thread that
        // waits for the proxy, and finally requests connection info.
        if (socksPort <= 0) return;

        // Включаем SOCKS-прокси для HTTP
        try {
            handleSetProxy("set_proxy", new JSONObject().put("link", "socks://127.0.0.1:" + socksPort));
        } catch (JSONException ignored) {}

        // Инвалидация текущего httpClient
        try {
            okhttp3.OkHttpClient client = httpClient;
            if (client != null) {
                client.connectionPool().evictAll();
            }
        } catch (Throwable ignored) {}

        // Поток: ожидание готовности прокси
        new Thread(new net.ProxyTask(this, "127.0.0.1", socksPort, 1)).start();

        // Сразу запрашиваем информацию о соединении
        fetchConnectionInfo(null);
    }

    public void requestObservatoryRefresh(@NonNull String trigger) {

        try {


            // Refreshes only while the status is 3 and the service reports authorization for its
            // server, so the checks below run only when a connected tunnel exists.
            if (vpnStatus != 3 || !isTunnelAvailable()) {


                return;


            }



            long now = System.currentTimeMillis();
            long throttleMs = 12_000L;



            // throttle: если уже был refresh недавно — не трогаем Xray.
            if (now - lastObservatoryRefreshTime < throttleMs) {


                io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "observatory resume refresh skipped(throttle): " + trigger);



                return;


            }



            // freshness: если pings отправлялись совсем недавно — refresh не нужен.
            if (now - lastPingsPushTime < 20_000L) {


                io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "observatory resume refresh skipped(fresh): " + trigger);



                return;


            }



            lastObservatoryRefreshTime = now;

            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "observatory resume refresh requested: " + trigger);
            // refresh выполняем на UI-потоке
            mainHandler.post(new MainActivityTask(MainActivity.this, 6));
        } catch (Exception e) {


            io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "requestObservatoryRefreshOnAppReturn", e);



        }


    }

    /**
     * getAndSet(true) tests and claims the slot in one atomic step, so callers racing from several
     * threads start at most one worker thread. This method never resets the flag itself.
     */
    public void fetchConnectionInfo(JSONObject webSnapshot) {
        // Дедупликация: только один fetch в очереди
        if (connectionFetchInProgress.getAndSet(true)) {
            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Connection info fetch already in progress, skipping.");
            return;
        }

        // Сбор информации о соединении в фоновом потоке
        new Thread(new VpnStartTask(MainActivity.this, webSnapshot, 0)).start();
    }

    // ====== Конец хелперов ======

    public boolean isTunnelAvailable() {
        try {
            if (AppRuntime.getInstance().service != null) {
                return AuthorizeHelper.isAuthorized(this, AppRuntime.getInstance().service.getServerId());
            }
        } catch (android.os.RemoteException ignored) {}
        return false;
    }

    /**
     * Reads the service's observatory results as JSON. A failed or empty read only logs and sends
     * nothing. A non-empty result is reported to the backend when a key is known, and sent to the
     * page as a server_test_results update with finished false.
     */
    public void pushObservatoryPingsToWeb() {
        try {
            if (isTunnelAvailable()) {
                JSONObject pings = null;
                try {
                    if (AppRuntime.getInstance().service != null) {
                        String json = AppRuntime.getInstance().service.getObservatoryResults();
                        if (json != null && !json.isEmpty()) {
                            pings = new JSONObject(json);
                        }
                    }
                } catch (Exception e) {
                    io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "pushObservatoryPingsToWeb remote get", e);
                }
                JSONObject servers = pings == null ? new JSONObject() : pings;
                if (servers.length() == 0) {
                    io.sentry.android.core.SentryLogcatAdapter.i("MainActivity",
                            "pushObservatoryPingsToWeb: empty (metrics \u0431\u0435\u0437 \u0441\u0442\u0440\u043e\u043a observatory \u2014 \u0441\u043c. UnifiedXrayManager)");
                } else {
                    JSONObject results = new JSONObject()
                            .put("servers", servers)
                            .put("finished", false)
                            .put("triggered_by", "observatory");
                    JSONObject message = new JSONObject()
                            .put("type", "VPN")
                            .put("action", "server_test_results")
                            .put("data", results);
                    io.sentry.android.core.SentryLogcatAdapter.i("MainActivity", "pushObservatoryPingsToWeb: servers=" + servers.length());
                    if (servers.length() != 0) {
                        String key = vpnboxKey;
                        if (key != null && !key.isEmpty()) {
                            String ip = userIp == null ? "" : userIp;
                            // The report runs on its own named thread, so the network call does
                            // not block the main thread. The IP goes in as an empty string when
                            // userIp is unknown.
                            new Thread(new io.sentry.android.replay.JobRunnable(this, servers, ip, key, 2),
                                    "observatory-ping-report").start();
                        }
                    }
                    dispatchToWebApp("WebApp", message);
                    // The timestamp is taken only after a real dispatch, which feeds the freshness
                    // check in requestObservatoryRefresh.
                    lastPingsPushTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "pushObservatoryPingsToWeb failed", e);
        }
    }

    // Forward keyboard/D-pad events to WebView for navigation
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are translated into DOM keydown events. Enter also clicks the
        // focused element. Back first steps back through WebView history; otherwise it sends
        // Escape but does not consume the event, so the activity's normal back handling still
        // runs. Unmapped keys go straight to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            String key = null;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: key = "ArrowUp"; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: key = "ArrowDown"; break;
                case KeyEvent.KEYCODE_DPAD_LEFT: key = "ArrowLeft"; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: key = "ArrowRight"; break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER: key = "Enter"; break;
                case KeyEvent.KEYCODE_SPACE: key = " "; break;
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) { webView.goBack(); return true; }
                    key = "Escape"; break;
            }
            if (key != null) {
                String js = "document.dispatchEvent(new KeyboardEvent('keydown', {'key': '" + key + "', 'code': '" + key + "', 'bubbles': true}));";
                webView.evaluateJavascript(js, null);
                // Also try clicking focused element for Enter
                if ("Enter".equals(key)) {
                    webView.evaluateJavascript("if(document.activeElement) { document.activeElement.click(); }", null);
                }
                if (!"Escape".equals(key)) return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the key lookup in loadStartUrl, see this
        // newest intent instead of the launch intent.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    /**
     * Null intents are ignored. The CLOSE_BOX action tears the app down and stops. TOGGLE_VPN
     * schedules its task 1.5 s later but does not return, so any data on the same intent is still
     * processed below.
     */
    public void handleIncomingIntent(@Nullable Intent intent) {
        if (intent == null) return;

        // Обработка нажатия "закрыть бокс" из уведомления
        if ("ms.f2p.vbox.action.CLOSE_BOX".equals(intent.getAction())) {
            closeAppFromPushAction();
            return;
        }

        // Обработка нажатия "вкл/выкл" (toggle VPN)
        if ("ms.f2p.vbox.action.TOGGLE_VPN".equals(intent.getAction())) {
            mainHandler.postDelayed(new MainActivityTask(this, 11), 1500);
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            android.net.Uri uri = intent.getData();
            String scheme = uri.getScheme();
            if ("vpnbox".equalsIgnoreCase(scheme) || "codebox".equalsIgnoreCase(scheme) || "box".equalsIgnoreCase(scheme)) {
                handleDeepLink(intent);
                handleOpenBoxIntent(intent);
                handlePushIntent(intent);
            } else {
                String type = intent.getType();
                if ("application/vnd.android.package-archive".equals(type)) {
                    try {
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                        startActivity(installIntent);
                    } catch (Exception e) {
                        logBridge("[Install]", "Error: " + e.getMessage());
                        io.sentry.android.core.SentryLogcatAdapter.e("Install", "Failed", e);
                    }
                } else {
                    try {
                        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        openFileIntent.setDataAndType(uri, type != null ? type : "*/*");
                        startActivity(openFileIntent);
                    } catch (Exception e) {
                        logBridge("[OpenFile]", "Error: " + e.getMessage());
                        String msg = "Cannot open file";
                        // Picks the localized failure text by the normalized UI language code.
                        // Unlisted codes keep the default English text set above.
                        switch (AppUtils.normalizeLanguage(AppUtils.getUiLanguage(this))) {
                            case "ar": msg = "\u062a\u0639\u0630\u0651\u0631 \u0641\u062a\u062d \u0627\u0644\u0645\u0644\u0641"; break;
                            case "az": msg = "Fayl a\u00e7\u0131lmad\u0131"; break;
                            case "cn": msg = "\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6"; break;
                            case "da": msg = "Kan ikke \u00e5bne fil"; break;
                            case "de": msg = "Datei kann nicht ge\u00f6ffnet werden"; break;
                            case "el": msg = "\u0394\u03b5\u03bd \u03b5\u03af\u03bd\u03b1\u03b9 \u03b4\u03c5\u03bd\u03b1\u03c4\u03cc \u03c4\u03bf \u03ac\u03bd\u03bf\u03b9\u03b3\u03bc\u03b1 \u03c4\u03bf\u03c5 \u03b1\u03c1\u03c7\u03b5\u03af\u03bf\u03c5"; break;
                            case "es": msg = "No se puede abrir el archivo"; break;
                            case "fa": msg = "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0641\u0627\u06cc\u0644 \u0645\u0645\u06a9\u0646 \u0646\u06cc\u0633\u062a"; break;
                            case "fr": msg = "Impossible d\u2019ouvrir le fichier"; break;
                            case "ga": msg = "N\u00ed f\u00e9idir an comhad a oscailt"; break;
                            case "id": msg = "Tidak dapat membuka file"; break;
                            case "it": msg = "Impossibile aprire il file"; break;
                            case "kk": msg = "\u0424\u0430\u0439\u043b\u0434\u044b \u0430\u0448\u0443 \u043c\u04af\u043c\u043a\u0456\u043d \u0435\u043c\u0435\u0441"; break;
                            case "km": msg = "\u1798\u17b7\u1793\u17a2\u17b6\u1785\u1794\u17be\u1780\u17af\u1780\u179f\u17b6\u179a"; break;
                            case "ko": msg = "\ud30c\uc77c\uc744 \uc5f4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4"; break;
                            case "ru": msg = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u0430\u0439\u043b"; break;
                            case "tr": msg = "Dosya a\u00e7\u0131lam\u0131yor"; break;
                            case "uk": msg = "\u041d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u0432\u0456\u0434\u043a\u0440\u0438\u0442\u0438 \u0444\u0430\u0439\u043b"; break;
                            case "uz": msg = "Faylni ochib bo\u2018lmadi"; break;
                            case "vi": msg = "Kh\u00f4ng th\u1ec3 m\u1edf t\u1ec7p"; break;
                            case "pt-br": msg = "N\u00e3o foi poss\u00edvel abrir o arquivo"; break;
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            // Handle other intents (shortcuts)
            handleDeepLink(intent);
            // Non-VIEW intents, such as shortcuts and notification taps, pass through all three
            // handlers. Each handler ignores intents that do not carry its own data.
            handleOpenBoxIntent(intent);
            handlePushIntent(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash helper is picked by API level, with the Api31 subclass used on Android 12 and
        // later. Its attributes are resolved before super.onCreate runs.
        int sdk = Build.VERSION.SDK_INT;
        GenericWrapper splash;
        if (sdk >= Build.VERSION_CODES.S) {
            splash = new GenericWrapperApi31(this);
        } else {
            splash = new GenericWrapper(this);
        }
        splash.resolveSplashAttributes();
        super.onCreate(savedInstanceState);

        // Edge-to-edge для системных панелей
        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_main);
        // Called here for its side effect of creating and storing the id early, so later calls
        // read it from preferences.
        getDeviceId(this);
        io.sentry.config.AnalyticsHelper.init(this);
        splash.setExitCallback(new ActivityCallback(this, 0));
        mainHandler.postDelayed(new MainActivityTask(this, 1), 3000L);

        com.google.android.play.core.appupdate.AppUpdateComponent updateComponent;
        // The update component is created once per process under a class lock. The application
        // context is preferred, and the activity is used only if that context is null.
        synchronized (com.google.android.play.core.appupdate.AppUpdateComponentHolder.class) {
            if (com.google.android.play.core.appupdate.AppUpdateComponentHolder.component == null) {
                Context applicationContext = getApplicationContext();
                com.google.android.play.core.appupdate.AppUpdateContext updateContext = new com.google.android.play.core.appupdate.AppUpdateContext(
                        applicationContext == null ? this : applicationContext, (byte) 0);
                com.google.android.play.core.appupdate.AppUpdateComponentHolder.component = new com.google.android.play.core.appupdate.AppUpdateComponent(updateContext);
            }
            updateComponent = com.google.android.play.core.appupdate.AppUpdateComponentHolder.component;
        }
        appUpdateManager = (com.google.android.play.core.appupdate.AppUpdateManager) updateComponent.managerProvider.get();

        MirrorManager loader;
        // Same once-per-process pattern for MirrorManager. Its work then runs on a background
        // thread and reports to a selection callback tied to this activity.
        synchronized (MirrorManager.class) {
            if (MirrorManager.instance == null) {
                MirrorManager.instance = new MirrorManager(this);
            }
            loader = MirrorManager.instance;
        }
        MirrorSelectionCallback loaderListener = new MirrorSelectionCallback(this);
        new Thread(new app.tasks.TaskRunnable(loader, 23, loaderListener)).start();

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkCallback = new NetworkChangeCallback(this);
            try {
                // An empty NetworkRequest matches all networks, so the callback hears about every
                // network change. Registration failures are ignored, and checkSystemVpn plus the
                // initial networkType still run.
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            } catch (Exception ignore) {
            }
            checkSystemVpn();
            networkType = currentNetworkType();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // webView is still null at this point, so applyBottomInset only records the height here.
        // The CSS variable is written on later calls.
        updateNavigationBarInset();

        View insetsView = getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(insetsView, new ActivityCallback(this, 1));
        // requestApplyInsets makes the listener just installed receive the current insets now
        // instead of waiting for the next layout change.
        insetsView.requestApplyInsets();

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.BLACK);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // File and content URLs may load, but file pages get no access to other file or
        // cross-origin resources. JavaScript may open windows, which the chrome client handles.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        try {
            userAgent = webView.getSettings().getUserAgentString();
        } catch (Exception ignore) {
        }
        // The page reaches native code through the object exposed under the name AndroidBridge.
        webView.addJavascriptInterface(new WebAppBridge(this), "AndroidBridge");
        ConnectActivity.vpnListeners.addIfAbsent(vpnStateListener);

        Intent intent = getIntent();
        boolean isBox = this instanceof BoxActivity;
        // In a box window the intent is handled first. If handleOpenBoxIntent queued a frame
        // because nothing was loaded yet, that file is loaded directly. startUrlLoaded is then
        // set, which keeps loadStartUrl from loading over the box.
        if (isBox && intent != null) {
            handleIncomingIntent(intent);
            if (pendingFrame != null) {
                webView.loadUrl(pendingFrame);
                pendingFrame = null;
                startUrlLoaded = true;
            }
        } else if (intent != null) {
            handleIncomingIntent(intent);
        }
        if (!isBox) {
            // Only the main screen removes files/vpnbox.html, the file the update_source action
            // writes. Box windows leave it in place.
            File oldHtml = new File(getFilesDir(), "vpnbox.html");
            if (oldHtml.exists()) {
                oldHtml.delete();
            }
        }

        try {
            // The service setup runs inside one try block, so an exception from an earlier call
            // skips the binding and wake-lock steps after it. The wake lock is not reference
            // counted, so a single release frees it however many acquires happened.
            ServerTestManager.getInstance().resultSink = new ActivityCallback(this, 2);
            AppRuntime.getInstance().addListener(vpnServiceListener);
            AppRuntime.getInstance().bind(this);
            ServerTestManager testManager = ServerTestManager.getInstance();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                (testManager.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VPNBOX:SpeedTest"))
                        .setReferenceCounted(false);
            }
        } catch (Exception ignore) {
        }

        // Регистрация приёмника прогресса/завершения загрузок
        IntentFilter filter = new IntentFilter();
        // Download progress and completion arrive as app-local broadcasts. The receiver stays
        // registered until onDestroy.
        filter.addAction("ms.f2p.vbox.DOWNLOAD_PROGRESS");
        filter.addAction("ms.f2p.vbox.DOWNLOAD_COMPLETE");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(downloadReceiver, filter);

        // Only on Android 13 and later is this extra task scheduled, 11 s after creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mainHandler.postDelayed(new MainActivityTask(this, 2), 11000L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "stopObservatoryPushLoop()");

        // The observatory loop is stopped and its pings cleared first, so no delayed push runs
        // against a destroyed activity.
        mainHandler.removeCallbacks(observatoryPushTask);

        observatoryPings.clear();

        // Снимаем регистрацию приёмника загрузок
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(downloadReceiver);
        webViewReady = false;
        webAppReady = false;
        mainHandler.removeCallbacks(networkCheckTask);

        // Unregister network callback
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignore) {
            }
            networkCallback = null;
        }

        // Отписываемся от слушателей ConnectActivity
        ConnectActivity.vpnListeners.remove(vpnStateListener);

        // Отключаем внешний слушатель состояния VPN
        try {
            AppRuntime.getInstance().removeListener(vpnServiceListener);
        } catch (Exception ignore) {}

        // Останавливаем тоннель вместе с активити только если задан stopServiceOnDestroy
        if (stopServiceOnDestroy) {
            try {
                if (AppRuntime.getInstance().service != null) {
                    AppRuntime.getInstance().service.stopTunnel();
                } else {
                    pendingStop = true;
                    AppRuntime.getInstance().bind(this); // переподключаемся для повторной попытки
                }
            } catch (Exception ignore) {}
        }
        AppRuntime runtime = AppRuntime.getInstance();
        try {
            // Clears every listener on the shared runtime, not only this activity's, then unbinds
            // and drops the service reference.
            runtime.listeners.clear();
            Context context = runtime.boundContext;
            if (context != null) {
                context.unbindService(runtime);
                runtime.boundContext = null;
            }
            runtime.service = null;
        } catch (Exception ignore) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Синхронизируем локальное состояние VPN с фактическим статусом сервиса
        syncStatusFromService();
        checkSystemVpn(); // Проверяем системный VPN при возврате приложения

        // Привязываемся к сервису
        AppRuntime.getInstance().bind(this);
        if (AppRuntime.getInstance().service == null) {
            // повторная попытка, если сервис ещё не привязан
            mainHandler.postDelayed(new MainActivityTask(this, 13), 750);
        }

        // Синхронизируем уведомления (если сервис уже подключен)
        try {
            // Notifications are synced through the bound service when possible. Otherwise, or when
            // the remote call fails, a static request goes through XrayCoreService.
            if (AppRuntime.getInstance().service != null) {
                AppRuntime.getInstance().service.syncNotifications();
            } else {
                XrayCoreService.requestNotificationSync(getApplicationContext());
            }
        } catch (android.os.RemoteException e) {
            io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "syncNotificationsOnAppForeground", e);
            XrayCoreService.requestNotificationSync(getApplicationContext());
        }

        // Повторно применяем уже известный статус, если WebApp готов
        if (webAppReady) {
            setVpnStatus(vpnStatus, statusSource);
            mainHandler.post(new MainActivityTask(this, 14));
        }

        // Возврат в приложение → запрос refresh observatory
        requestObservatoryRefresh("onResume");

        // Проверяем обновления из Play Store при каждом возврате в приложение
        if (appUpdateManager != null && isPlayStoreInstall()) {
            com.google.android.gms.tasks.CompletableTask appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnSuccessListener(com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD, new ActivityCallback(this, 5));
        }

        // Переприменяем иконку по дате при возврате в приложение
        applyLauncherIconByDate();

        // Уведомляем WebApp о возврате приложения в foreground через JS хук
        try {
            if (webView != null) {
                // The hook is guarded by a typeof check and a try/catch, so a page without it
                // raises no error.
                String onResumeJs = "(function(){try{if(typeof window.VPNBOX_1_2_0_onResume==='function'){window.VPNBOX_1_2_0_onResume();}}catch(e){}})();";
                webView.evaluateJavascript(onResumeJs, null);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Repeats the resume-time sync when the window regains focus. The refresh below is usually
        // throttled, because onResume normally triggered one within the last 12 s.
        if (hasFocus) {
            syncStatusFromService();
            checkSystemVpn(); // Проверяем системный VPN при получении фокуса окна
            if (webAppReady) {
                setVpnStatus(vpnStatus, statusSource);
                mainHandler.post(new MainActivityTask(this, 12));
            }

            // Возврат в приложение → запрос refresh observatory
            requestObservatoryRefresh("onWindowFocusChanged");
        }
    }

    /**
     * Синхронизирует локальный статус VPN с фактическим статусом сервиса.
     */
    public void syncStatusFromService() {
        // Without a bound service, the status is taken from systemVpnActive: 3 with SYSTEM when
        // another VPN is up, and 1 with APP otherwise. A RemoteException falls back to the same
        // rule.
        if (AppRuntime.getInstance().service == null) {
            // Если system VPN активен, используем SYSTEM иначе APP
            if (systemVpnActive) {
                setVpnStatus(3, TargetScope.SYSTEM);
            } else {
                setVpnStatus(1, TargetScope.APP);
            }
            return;
        }
        try {
            int status = TunnelStatus.fromCode(AppRuntime.getInstance().service.getStatus());
            int socksPort = -1;
            try {
                socksPort = AppRuntime.getInstance().service.getSocksPort();
            } catch (Exception ignore) {}

            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "syncStatusFromService: status=" + TunnelStatus.name(status) + " socks_port=" + socksPort);

            setVpnStatus(status, TargetScope.APP);

            // Only status 3 restores the SOCKS proxy from the service's port and fetches
            // connection info, and only status 1 clears the proxy. Other statuses leave the proxy
            // as it is.
            if (status == 3) {
                // Подтянуть актуальный SOCKS-порт и включить прокси
                int currentSocksPort = -1;
                try {
                    currentSocksPort = AppRuntime.getInstance().service.getSocksPort();
                } catch (Exception ignore) {}
                if (currentSocksPort > 0) {
                    try {
                        handleSetProxy("set_proxy", new JSONObject().put("link", "socks://127.0.0.1:" + currentSocksPort));
                    } catch (JSONException ignored) {}
                }
                // Запрашиваем актуальное состояние соединения
                fetchConnectionInfo(null);
            } else if (status == 1) {
                // При отключении выключаем прокси
                handleSetProxy("set_proxy", null);
                proxyActive = false;
            }
        } catch (android.os.RemoteException ignore) {
            // Если system VPN активен, используем SYSTEM иначе APP
            if (systemVpnActive) {
                setVpnStatus(3, TargetScope.SYSTEM);
            } else {
                setVpnStatus(1, TargetScope.APP);
            }
        }
    }

    /**
     * Scans all networks and stops at the first one with VPN transport. Status and page events
     * change only when the result differs from systemVpnActive, so repeated calls without a change
     * do nothing.
     */
    public void checkSystemVpn() {
        if (connectivityManager == null) return;
        boolean nowVpn = false;
        try {
            for (android.net.Network network : connectivityManager.getAllNetworks()) {
                @Nullable android.net.NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                    nowVpn = true;
                    break;
                }
            }
        } catch (Exception ignore) {
        }

        if (nowVpn != systemVpnActive) {
            systemVpnActive = nowVpn;
            // Внутренний VPN-сервис здесь не останавливаем
            setVpnStatus(nowVpn ? 3 : 1, TargetScope.SYSTEM);
            String msg = nowVpn ? "system vpn: tunel_on" : "system vpn: tunel_off";
            try {
                logBridge("[NativeApp]", msg);
                sendNativeEvent("VPN", nowVpn ? "tunel_on" : "tunel_off", null);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks for insets again after a configuration change, such as rotation, so the insets
        // listener recomputes the layout.
        View decor = getWindow().getDecorView();
        if (decor != null)
            decor.requestApplyInsets();
    }

    public void flushPendingDeeplink() {
        // Does nothing until the start URL has loaded, and keeps the link for later. While the
        // page is not ready it retries every 120 ms, with a single pending retry.
        if (!startUrlLoaded || pendingDeeplink == null) return;
        if (!webAppReady) {
            io.sentry.android.core.SentryLogcatAdapter.d("BridgeDebug", "WebApp not ready, retrying in 120ms (same as status dispatch)");
            mainHandler.removeCallbacks(deeplinkRetryTask);
            mainHandler.postDelayed(deeplinkRetryTask, 120L);
            return;
        }
        // Диплинки только в WebApp
        io.sentry.android.core.SentryLogcatAdapter.d("BridgeDebug", "Dispatching deeplink (WebApp only): " + pendingDeeplink);
        try {
            // The three known vpnbox links become WebApp actions: update_server_list, show_toast
            // with "test", and quick_connect. Anything else, such as a codebox URL, is sent as a
            // deeplink message carrying the full link.
            if ("vpnbox://updateList".equals(pendingDeeplink)) {
                dispatchToWebApp("WebApp", new JSONObject()
                        .put("type", "WebApp")
                        .put("action", "update_server_list")
                        .put("data", new JSONObject())
                );
            } else if ("vpnbox://test".equals(pendingDeeplink)) {
                dispatchToWebApp("WebApp", new JSONObject()
                        .put("type", "WebApp")
                        .put("action", "show_toast")
                        .put("data", new JSONObject().put("message", "test"))
                );
            } else if ("vpnbox://connect".equals(pendingDeeplink)) {
                dispatchToWebApp("WebApp", new JSONObject()
                        .put("type", "WebApp")
                        .put("action", "quick_connect")
                        .put("data", new JSONObject())
                );
            } else {
                dispatchToWebApp("WebApp", new JSONObject()
                        .put("type", "deeplink")
                        .put("link", pendingDeeplink)
                        .put("is_intent", true)
                );
            }
            // The link is cleared only after a dispatch without errors. A JSONException leaves it
            // pending for the next flush.
            pendingDeeplink = null;
        } catch (JSONException ignored) {
        }
    }

    public void setVpnStatus(int newStatus, TargetScope newSource) {
        // Any change of number or source pushes the status and refreshes the home-screen widgets.
        // Calling again with the same pair changes nothing else here.
        boolean changed = (newStatus != vpnStatus) || statusSource != newSource;
        vpnStatus = newStatus;
        statusSource = newSource;

        // Обновляем статус и пушим в webView — pings подтягиваются отдельно
        // через observatory push loop, когда status == CONNECTED.
        if (changed) {
            pushVpnStatus(false);

            // Обновляем виджет на рабочем столе
            VpnWidgetProvider.refreshAllWidgets(this, newStatus);

            // Entering 3 restarts the observatory loop 2.5 s later with an empty ping map.
            // Entering 1 stops the loop and clears the map. Both transitions also post a resync
            // task 1 s later.
            if (newStatus == 3) {
                mainHandler.removeCallbacks(observatoryPushTask);
                io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "startObservatoryPushLoop()");

                observatoryPings.clear();
                mainHandler.postDelayed(observatoryPushTask, 2500);
            } else if (newStatus == 1) {
                io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "stopObservatoryPushLoop()");

                mainHandler.removeCallbacks(observatoryPushTask);
                observatoryPings.clear();
            }
            // Повторная синхронизация через 1 с после перехода в CONNECTED/DISCONNECTED
            if (newStatus == 3 || newStatus == 1) {
                mainHandler.postDelayed(new MainActivityTask(this, 3), 1000);
            }
        }
    }

    public void pushVpnStatus(boolean delayed) {
        // Nothing happens before webViewReady. While the page is not ready, a normal call is
        // dropped, and a delayed call reschedules webViewStatusTask 120 ms later, replacing any
        // earlier copy.
        if (!webViewReady || webView == null) return;

        // Если WebApp ещё не готов, отложенный вызов ставится в очередь через webViewStatusTask.
        boolean notReady = !webAppReady;
        if (notReady) {
            if (!delayed) return;
            mainHandler.removeCallbacks(webViewStatusTask);
            mainHandler.postDelayed(webViewStatusTask, 120L);
            return;
        }

        // window.VPN_STATUS оставлен для совместимости
        final String status = TunnelStatus.name(vpnStatus);
        // A status name of "connected" maps the legacy global to true and "disconnected" maps it
        // to false. Any other name gives null, while VPN_STATUS_DETAIL always carries the quoted
        // name.
        final String jsValue = "connected".equals(status) ? "true" : "disconnected".equals(status) ? "false" : "null";
        final String js = "window.VPN_STATUS = " + jsValue + ";window.VPN_STATUS_DETAIL = " + JSONObject.quote(status) + ";";

        webView.post(new MainActivityJob(this, js, 1));

        // При обычном вызове не дублируем, если статус уже отправлен.
        if (!delayed && lastDispatchedStatus == vpnStatus) return;

        JSONObject data;
        try {
            data = new JSONObject()
                    .put("type", "VPN")
                    .put("action", "set_status")
                    .put("data", status);
        } catch (JSONException ignored) {
            data = new JSONObject();
        }


        dispatchToWebApp("WebApp", data);

        lastDispatchedStatus = vpnStatus;

        // Если ожидает диплинк — повторяем его отправку позже.
        if (pendingDeeplink != null) {
            mainHandler.removeCallbacks(deeplinkRetryTask);
            mainHandler.postDelayed(deeplinkRetryTask, 5000L);
        }
    }

    /**
     * Each shutdown step has its own try block, so a failure in one does not skip the rest. The
     * order is tunnel, core, the three services, then notifications, and the task is finished
     * last. Only if that outer sequence throws does it fall back to a plain finish().
     */
    private void closeAppFromPushAction() {
        try {
            // Сначала пытаемся остановить тоннель через сервис
            try {
                if (AppRuntime.getInstance().service != null) {
                    AppRuntime.getInstance().service.stopTunnel();
                }
            } catch (Exception e) {
                io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "closeAppFromPushAction: vpnTunnelService.stop", e);
            }
            try {
                UnifiedXrayManager.getInstance().stopXray();
            } catch (Exception e) {
                io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "closeAppFromPushAction: stopUnifiedXray", e);
            }

            // Теперь убеждаемся, что foreground-сервисы выключены.
            try {
                stopService(new Intent(this, VpnTunnelService.class));
                stopService(new Intent(this, XrayCoreService.class));
                stopService(new Intent(this, ServerTestService.class));
            } catch (Exception e) {
                io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "closeAppFromPushAction: stopService", e);
            }

            // Убираем уведомления
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancelAll();
            } catch (Exception e) {
                io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "closeAppFromPushAction: cancelAll notifications", e);
            }

            // Прячем приложение в фон и полностью завершаем текущий task
            moveTaskToBack(true);
            finishAffinity();
            finishAndRemoveTask();
        } catch (Exception e) {
            // Последний fallback - минимальная остановка приложения
            io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "closeAppFromPushAction failed", e);
            finish();
        }
    }

    // Передаёт key/api_url в WebApp.
    public void pushSettingsUpdate(String key, String apiUrl) {
        // Dropped, not queued, while the WebView or page is not ready. Null key or URL fields are
        // left out of the payload.
        if (!webViewReady || !webAppReady || webView == null) {
            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "WebView not ready for vpnbox settings");
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            if (key != null) payload.put("key", key);
            if (apiUrl != null) payload.put("api_url", apiUrl);

            JSONObject base = new JSONObject()
                    .put("type", "SETTINGS")
                    .put("action", "update_config")
                    .put("data", payload);

            dispatchToWebApp("WebApp", base);
        } catch (JSONException ignored) {
        }
    }

    public void flushPendingFrame() {
        // Sends only when a frame is queued, the start URL has loaded, the page is ready and the
        // WebView exists. The frame is cleared only after a successful dispatch.
        if (pendingFrame == null || !startUrlLoaded || !webAppReady || webView == null) {
            return;
        }
        try {
            JSONObject frameData = new JSONObject();
            frameData.put("path", pendingFrame);
            frameData.put("is_intent", true);

            JSONObject message = new JSONObject()
                    .put("type", "FRAME")
                    .put("action", "open")
                    .put("data", frameData);
            dispatchToWebApp("WebApp", message);

            pendingFrame = null;
        } catch (JSONException ignored) {
        }
    }

    public void updateNavigationBarInset() {
        int height = 0;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                // The code treats navigation_mode 2 as gesture navigation. That stores null and
                // writes 0px. A missing setting falls through to the resource height.
                int navMode = Settings.Secure.getInt(getContentResolver(), "navigation_mode");
                boolean isGestureNav = navMode == 2;
                if (isGestureNav) {
                    bottomNavBarHeight = null;
                    applyBottomInset();
                    return;
                }
            } catch (Settings.SettingNotFoundException ignored) {
                // Fallback: resource height
            }
        }

        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        // Uses a third of the system bar height. For example, a 144 px bar gives 48. A missing
        // resource gives 0.
        bottomNavBarHeight = height > 0 ? height / 3 : 0;
        applyBottomInset();
    }

    public void applyBottomInset() {
        if (webView == null) return;

        String js;
        // Sets the --safe-bottom-nav-bar custom property on the document root. A null height
        // writes 0px, so the page never sees a stale inset.
        if (bottomNavBarHeight == null) {
            js = "var r=document.documentElement;if(r){"
                    + "r.style.setProperty('--safe-bottom-nav-bar','0px');"
                    + "}";
        } else {
            final int cssHeight = bottomNavBarHeight;
            js = "var r=document.documentElement;if(r){"
                    + "r.style.setProperty('--safe-bottom-nav-bar','" + cssHeight + "px');"
                    + "}";
        }
        webView.evaluateJavascript(js, null);
    }

    public void startPlayStoreUpdate(com.google.android.play.core.appupdate.AppUpdateInfo info) {
        try {
            // Обязательные параметры опций обновления (appUpdateType, allowAssetPackDeletion)
            byte setFlags = 0 | 1 | 2;
            if (setFlags != 3) {
                StringBuilder missing = new StringBuilder();
                if ((setFlags & 1) == 0) {
                    missing.append(" appUpdateType");
                }
                if ((setFlags & 2) == 0) {
                    missing.append(" allowAssetPackDeletion");
                }
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The activity hosts the update flow with default options. Asynchronous failures go to
            // failure listener variant 9, and synchronous exceptions are only logged.
            appUpdateManager.startUpdateFlow(info, this, new com.google.android.play.core.appupdate.AppUpdateOptions()).addOnFailureListener(new app.tasks.UpdateFailureListener(9));
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "startPlayStoreUpdate error", e);
        }
    }

    public void startDownloadService(String url, String fileName, boolean installAfter) {
        // Hands the download to DownloadService as a foreground service. The WebView user agent is
        // forwarded when a WebView exists. A failed start is only logged.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("fileName", fileName);
        intent.putExtra("installAfter", installAfter);

        // Pass WebView User-Agent
        if (webView != null) {
            String userAgent = webView.getSettings().getUserAgentString();
            intent.putExtra("userAgent", userAgent);
        }

        try {
            startForegroundService(intent);
            logBridge("[Download]", "Service started");
        } catch (Exception e) {
            logBridge("[Download]", "Start failed: " + e.getMessage());
        }
    }

    /**
     * Скачивает файл во временный файл с прогрессом и переименовывает его;
     * возвращает true при успехе.
     */
    public boolean downloadFile(String url, String fileName, ProgressListener progressListener) {
        // Blocking download on a direct connection that ignores the SOCKS proxy, with 30, 120 and
        // 60 s connect, read and write timeouts. It must run off the main thread. It returns false
        // on a non-2xx status, an IOException or a failed rename.
        io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Downloading " + fileName + " from " + url);

        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        builder.proxy(Proxy.NO_PROXY);
        builder.connectTimeout(30L, java.util.concurrent.TimeUnit.SECONDS);
        builder.readTimeout(120L, java.util.concurrent.TimeUnit.SECONDS);
        builder.writeTimeout(60L, java.util.concurrent.TimeUnit.SECONDS);
        okhttp3.OkHttpClient client = builder.build();

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);
        okhttp3.Request request = requestBuilder.build();

        try (okhttp3.Response response = client.newCall(request).execute()) {
            okhttp3.ResponseBody body = response.body();
            if (!response.isSuccessful()) {
                io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Download failed: " + fileName + " code=" + response.code());
                return false;
            }

            // The data is first written to name.tmp, so a partly downloaded file never sits under
            // the final name.
            File tmpFile = new File(getFilesDir(), fileName + ".tmp");
            long contentLength = body != null ? body.contentLength() : -1;

            long totalRead = 0;
            try (InputStream in = body.byteStream();FileOutputStream
                    out = SentryFileOutputStream.Factory.create(new FileOutputStream(tmpFile), tmpFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    totalRead += len;
                    // Reports progress after each chunk with the running total and the declared
                    // length, or -1 when the length is unknown. A 20000-byte body with an
                    // 8192-byte buffer reports at least three times, then once more after the
                    // loop.
                    progressListener.onProgress(totalRead, contentLength);
                }
                out.flush();
            }
            progressListener.onProgress(totalRead, contentLength);

            // Rename tmp -> final
            File target = new File(getFilesDir(), fileName);
            // The old file is deleted first, so the rename can replace it.
            if (target.exists()) target.delete();
            if (tmpFile.renameTo(target)) {
                io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Downloaded and renamed " + fileName + ": " + totalRead + " bytes");
                return true;
            } else {
                io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Failed to rename temp file for " + fileName);
                return false;
            }

        } catch (IOException e) {
            io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Download failed: " + fileName, e);
            return false;
        }
    }

    // Скачивание HTML коробки в files/boxes/<id>.html
    public File downloadBoxFile(String boxId, String urlStr) {
        // Blocking download of a box page to files/boxes/<id>.html, replacing any earlier copy. It
        // returns null on a non-2xx response, a missing body, any thrown error, or an id that
        // would place the file outside that folder.
        try {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            okhttp3.OkHttpClient client = builder.build();
            okhttp3.Request.Builder rb = new okhttp3.Request.Builder();
            rb.url(urlStr);
            okhttp3.Request req = rb.build();
            okhttp3.Response resp = client.newCall(req).execute();
            okhttp3.ResponseBody body = resp.body();
            if (resp.isSuccessful() && body != null) {
                File dir = new File(getFilesDir(), "boxes");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File out = new File(dir, boxId + ".html");
                // An id such as "../prefs" resolves to files/prefs.html, which is outside the
                // boxes folder, so the method returns null before writing anything.
                if (!isInsideDir(dir, out)) {
                    return null;
                }
                try (InputStream inStream = body.byteStream();
                     FileOutputStream outStream = SentryFileOutputStream.Factory.create(new FileOutputStream(out), out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = inStream.read(buf)) != -1) {
                        outStream.write(buf, 0, n);
                    }
                    outStream.flush();
                }
                return out;
            }
            resp.close();
        } catch (Throwable ignored) {
        }
        return null;
    }

    public void handleOpenBoxIntent(@Nullable Intent intent) {

        if (intent == null) return;
        String id = intent.getStringExtra("open_box_id");
        String path = intent.getStringExtra("open_box_file");
        String url = intent.getStringExtra("open_box_url");

        // Needs a box id or a file path. Given only an id, it uses boxes/<id>.html if that file
        // exists, and otherwise gives up quietly.
        if ((id == null || id.isEmpty()) && (path == null || path.isEmpty())) return;
        if (path == null || path.isEmpty()) {
            File f = new File(getFilesDir(), "boxes/" + id + ".html");
            if (f.exists()) path = f.getAbsolutePath();
        }

        if (path == null || path.isEmpty()) return;
        // The path must resolve inside files/boxes, so an extra pointing anywhere else is ignored.
        if (!isInsideDir(new File(getFilesDir(), "boxes"), new File(path))) return;
        String loadUrl = "file://" + path;
        
        // Copies the query of the saved original URL onto the file URL. A stored URL with query
        // x=1 yields a load URL ending in ".html?x=1".
        if (url != null && !url.isEmpty()) {
            try {
                 android.net.Uri uri = android.net.Uri.parse(url);
                 String query = uri.getQuery();
                 if (query != null && !query.isEmpty()) {
                     loadUrl += "?" + query;
                 }
            } catch (Exception ignored) { }
        }

        
        // A box window loads the page directly once its first load has happened, and otherwise
        // queues it. The main screen always queues it and tries to send it as a frame.
        if (this instanceof BoxActivity) {
            if (webView != null && startUrlLoaded) {
                webView.loadUrl(loadUrl);
            } else {
                pendingFrame = loadUrl;
            }
        } else {

            pendingFrame = loadUrl;
            flushPendingFrame();

        }        
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The separator appended to the base keeps a sibling folder such as "boxes2" from
            // matching the "boxes" prefix. Canonical paths resolve ".." and symbolic links before
            // the comparison. An IOException gives false.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns "" without a connectivity manager, "none" without an active network, and "unknown"
     * without capabilities or on error. Otherwise transports are checked in the order wifi,
     * cellular, ethernet, so a network with both wifi and cellular reports "wifi".
     */
    public String currentNetworkType() {
        if (connectivityManager == null) {
            return "";
        }

        try {
            android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return "none";
            }

            @Nullable android.net.NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (caps == null) {
                return "unknown";
            }
            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            }
            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
            return "other";
        } catch (Exception ignore) {
            return "unknown";
        }
    }

    public void sendGeoAssetsProgress(int geoipPercent, int geositePercent, @NonNull String status, @Nullable String errorMessage, boolean done) {
        try {
            // Both percentages are clamped to 0–100, so -5 is sent as 0 and 140 as 100. The error
            // field is added only for a non-empty message.
            JSONObject progress = new JSONObject()
                    .put("geoipPercent", Math.max(0, Math.min(100, geoipPercent)))
                    .put("geositePercent", Math.max(0, Math.min(100, geositePercent)))
                    .put("status", status)
                    .put("done", done);

            if (errorMessage != null && !errorMessage.isEmpty()) {
                progress.put("error", errorMessage);
            }

            JSONObject base = new JSONObject()
                    .put("type", "WebApp")
                    .put("action", "geodata_assets_progress")
                    .put("data", progress);

            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "GeoAssetsProgress dispatch: status=" + progress.optString("status") + " geoip=" + progress.optInt("geoipPercent") + " geosite=" + progress.optInt("geositePercent") + " done=" + progress.optBoolean("done") + (progress.has("error") ? " error=" + progress.optString("error") : ""));
            dispatchToWebApp("WebApp", base);
        } catch (JSONException ignored) {
        }
    }

    public void handleCreateBox(String action, JSONObject data) {
        if (!"create_box".equals(action) || data == null) {
            return;
        }
        // The id comes from "id" and falls back to "boxid". The page URL is taken from "link",
        // then "url", then "html" through nested defaults. The title defaults to "CodeBox".
        String id = data.optString("id", null);
        if (id == null || id.isEmpty()) id = data.optString("boxid", null);
        String title = data.optString("name", "CodeBox");
        String iconUrl = data.optString("icon", null);
        String url = data.optString("link", data.optString("url", data.optString("html", null)));

        // id и ссылка обязательны
        if (id == null || id.isEmpty() || url == null || url.isEmpty()) {
            return;
        }

        // Without an id or URL nothing happens. Otherwise the download and shortcut work runs on a
        // new background thread.
        new Thread(new io.sentry.android.core.CreateBoxTask(this, id, url, iconUrl, title, 1)).start();
    }

    /**
     * Both "open" and "open_speedtest" hand the URL to an external viewer, and the speedtest case
     * also logs the server id. Other actions, null data or an empty URL do nothing.
     */
    public void handleOpenAction(String action, JSONObject data) {
        if (data == null) {
            return;
        }
        String url = data.optString("url", null);
        if (url == null || url.isEmpty()) {
            return;
        }
        if ("open".equals(action)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Failed to open browser", e);
            }
            return;
        }
        if ("open_speedtest".equals(action)) {
            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Opening speedtest, server_id=" + data.optString("server_id", null));
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Failed to open speedtest", e);
            }
        }
    }

    public void handleSetProxy(String action, JSONObject data) {
        if (!"set_proxy".equals(action)) return;
        // A missing or empty link turns the HTTP proxy off. The next getHttpClient call then
        // builds a direct client, and the page gets a proxy_off event.
        String link = data == null ? null : data.optString("link", null);
        // Если ссылки нет — выключаем прокси
        if (link == null || link.isEmpty()) {
            // httpClient вернётся к прямому соединению
            socksProxy = null;
            logBridge("[NativeApp]", "proxy off for WebView");
            sendNativeEvent("NETWORK", "proxy_off", null);
            return;
        }

        try {
            android.net.Uri uri = android.net.Uri.parse(link);
            String scheme = uri.getScheme();
            // Only the socks scheme is accepted, in any letter case, and it needs a host and a
            // port above 0. An http link reports unsupported_scheme, and a socks link without a
            // port (port -1) reports invalid_host_port.
            if (!"socks".equalsIgnoreCase(scheme)) {
                sendProxyError("unsupported_scheme");
                return;
            }
            String host = uri.getHost();
            int port = uri.getPort();
            if (host == null || port <= 0) {
                sendProxyError("invalid_host_port");
                return;
            }

            // Only socksProxy changes here. getHttpClient picks it up on its next call, and the
            // host and port are echoed to the page as socks_info.
            socksProxy = new java.net.Proxy(java.net.Proxy.Type.SOCKS, new java.net.InetSocketAddress(host, port));
            logBridge("[NativeApp]", "proxy set to socks://" + host + ":" + port);
            try {
                sendNativeEvent("VPN", "socks_info", new JSONObject().put("host", host).put("port", port));
            } catch (JSONException ignored) {}

            // Здесь только флаг.
            if (!proxyActive && webView != null) {
                proxyActive = true;
            }
        } catch (Throwable t) {
            sendProxyError("parse_error");
            sendNativeEvent("NETWORK", "proxy_error", null);
        }
    }

    /**
     * "tariffs_opened" logs an analytics event with the server id and device id. Every other
     * action is logged as a purchase with the parsed price. Null data does nothing.
     */
    public void handlePurchaseIntent(String action, JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            String serverId = data.optString("server_id", "");
            if ("tariffs_opened".equals(action)) {
                try {
                    FirebaseAnalytics analytics = io.sentry.config.AnalyticsHelper.getAnalytics(this);
                    if (analytics != null) {
                        Bundle params = new Bundle();
                        params.putString("item_id", serverId != null ? serverId : "");
                        String deviceId = io.sentry.config.AnalyticsHelper.getDeviceId(this);
                        if (deviceId != null) {
                            params.putString("device_id", deviceId);
                        }
                        analytics.logEvent(
                                "tariffs_window_opened", params);
                    }
                } catch (Throwable e) {
                    io.sentry.android.core.SentryLogcatAdapter.w("FirebaseAnalytics", "logTariffsWindowOpened failed", e);
                }
            } else {
                String price = data.optString("price", "0");
                String currency = data.optString("currency", "USD");
                String planId = data.optString("plan_id", "");
                double amount = 0.0;
                try {
                    // Keeps digits, dots and commas, then turns commas into dots. "$4,99" becomes
                    // 4.99, while "1,234.50" becomes "1.234.50", fails to parse and leaves 0.0.
                    amount = Double.parseDouble(price.replaceAll("[^0-9.,]", "").replace(",", "."));
                } catch (NumberFormatException ignored) {
                }
                io.sentry.config.AnalyticsHelper.logPurchase(this, amount, currency, planId, serverId);
            }
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "handlePurchaseIntent failed", e);
        }
    }

    public void handleSystemAction(String action, JSONObject data) {
        boolean gmsAvailable = true;
        // "ready" marks the page ready and immediately tries to deliver a waiting deep link.
        if ("ready".equals(action)) {
            webAppReady = true;
            flushPendingDeeplink();
            return;
        }
        if ("haptic".equals(action)) {
            String style;
            if (data != null) {
                style = data.optString("style", "light");
            } else {
                style = "light";
            }
            Vibrator vibrator;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                vibrator = ((VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                long duration;
                int amplitude;
                // light gives 15 ms at amplitude 150 and heavy gives 50 ms at 255. success plays
                // the waveform 0 ms wait, 20 ms on, 50 ms off, 20 ms on, without repeating (index
                // -1). Any other style gives 20 ms at the default amplitude.
                if ("heavy".equals(style)) {
                    duration = 50L;
                    amplitude = 255;
                } else if ("light".equals(style)) {
                    duration = 15L;
                    amplitude = 150;
                } else {
                    amplitude = VibrationEffect.DEFAULT_AMPLITUDE;
                    if ("success".equals(style)) {
                        vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0L, 20L, 50L, 20L}, -1));
                        return;
                    }
                    duration = 20L;
                }
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            }
        } else if ("set_ui_language".equals(action) && data != null) {
            String lang = data.optString("lang", "");
            if (!lang.isEmpty()) {
                getSharedPreferences("vpnbox_prefs", MODE_PRIVATE).edit().putString("ui_language", lang).apply();
                io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "ui_language (SYSTEM): " + lang);
            }
        } else if ("update_source".equals(action)) {
            // Writes the HTML to files/vpnbox.html. onCreate on the main screen deletes that file
            // again.
            String html = data.optString("html");
            if (html != null && html.length() > 0) {
                try {
                    File file = new File(getFilesDir(), "vpnbox.html");
                    FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
                    out.write(html.getBytes("UTF-8"));
                    out.close();
                } catch (Exception e) {
                    logBridge("[System]", "Update failed: " + e.getMessage());
                }
            }
        } else if ("open_url".equals(action) && data != null) {
            String url = data.optString("url");
            if (url == null || url.isEmpty()) {
                url = data.optString("link");
            }
            String method = data.optString("method", "webview");
            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "System Action: open_url " + url + " method=" + method);
            if (url != null && !url.isEmpty()) {
                try {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "https://" + url;
                    }
                    if ("browser".equals(method)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        webView.loadUrl(url);
                    }
                } catch (Exception e) {
                    io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Failed to open URL: " + url, e);
                    logBridge("[System]", "Failed to open URL: " + e.getMessage());
                }
            }
        } else if ("check_google_services".equals(action)) {
            try {
                // Google services count as available when the com.google.android.gms package is
                // installed. The boolean goes back to the page as check_google_services_result.
                getPackageManager().getPackageInfo("com.google.android.gms", 0);
            } catch (Exception e) {
                gmsAvailable = false;
            }
            try {
                JSONObject result = new JSONObject();
                result.put("type", "SYSTEM");
                result.put("action", "check_google_services_result");
                result.put("data", gmsAvailable);
                dispatchToWebApp("WebApp", result);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Reports a proxy error code, such as unsupported_scheme, to the page under type NETWORK.
     */
    public void sendProxyError(String errorType) {
        try {
            JSONObject data = new JSONObject().put("type", "NETWORK").put("action", "proxy_error").put("data", errorType);
            dispatchToWebApp("WebApp", data);
        } catch (JSONException ignored) {}
    }

    public void sendNativeEvent(String type, String action, JSONObject data) {
        try {
            JSONObject msg = new JSONObject()
                    .put("type", type)
                    .put("action", action)
                    .put("data", data != null ? data : JSONObject.NULL);
            dispatchToWebApp("WebApp", msg);
        } catch (JSONException ignored) {}
    }

    public void dispatchToWebApp(String channel, JSONObject data) {
        if (webView == null) return;
        
        try {
            // Inject ray_id if present and not already in data
            if (rayId != null && !data.has("ray_id")) {
                data.put("ray_id", rayId);
            }
            
            // The envelope {"channel":…, "payload":…} is serialized and then quoted into a
            // JavaScript string literal. The page therefore receives text to parse, not an object.
            // The call is posted to the WebView, so it runs on the WebView's thread whatever
            // thread the caller is on.
            JSONObject env = new JSONObject().put("channel", channel).put("payload", data);
            String msg = env.toString();
            
            // Трейс Ray в режиме отладки
            if (debugTraceEnabled) {
                String type = data.optString("type", channel);
                String action = data.optString("action", "");
                String id = rayId != null ? rayId : "NO_ID";
                String debugMsg = "OUT [" + id + "] " + type + ":" + action;
                io.sentry.android.core.SentryLogcatAdapter.d("CodeBoxTrace", debugMsg);
            }
            
            // логируем перед отправкой (короткое описание)
            logBridge("[NativeApp]", msg);
            String quoted = org.json.JSONObject.quote(msg);
            String js = "window.__dispatchFromAndroid(" + quoted + ")";

            webView.post(new MainActivityJob(this, js, 0));
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Looks in four places in order: the cached field, the saved "geo_ip_check_url", a base from
     * the field or preferences plus "/ip", and finally the built-in default. One trailing slash on
     * the base is dropped, so a base ending in "/api/" yields one ending in "/api/ip".
     */
    public String getGeoIpCheckUrl() {
        if (geoIpCheckUrl != null && !geoIpCheckUrl.isEmpty()) {
            return geoIpCheckUrl;
        }
        SharedPreferences prefs = getSharedPreferences("codebox_prefs", MODE_PRIVATE);
        String base = null;
        String savedUrl = prefs.getString("geo_ip_check_url", null);
        if (savedUrl != null && !savedUrl.isEmpty()) {
            geoIpCheckUrl = savedUrl;
            return savedUrl;
        }
        if (geoApiBaseUrl != null && !geoApiBaseUrl.isEmpty()) {
            base = geoApiBaseUrl;
        } else {
            String savedBase = prefs.getString("geo_api_base_url", null);
            if (savedBase != null && !savedBase.isEmpty()) {
                geoApiBaseUrl = savedBase;
                base = savedBase;
            }
        }
        if (base != null && !base.isEmpty()) {
            return base.replaceAll("/$", "") + "/ip";
        }
        return "https://vbox.example/ip";
    }

    public void saveGeoIpCheckUrl(String ipCheckUrl) {
        if (ipCheckUrl == null) {
            return;
        }
        // Surrounding whitespace is trimmed, and null or blank input is ignored. Otherwise both
        // the field and the "geo_ip_check_url" preference are overwritten.
        String url = ipCheckUrl.trim();
        if (url.isEmpty()) {
            return;
        }
        geoIpCheckUrl = url;
        SharedPreferences prefs = getSharedPreferences("codebox_prefs", MODE_PRIVATE);
        prefs.edit().putString("geo_ip_check_url", url).apply();
        io.sentry.android.core.SentryLogcatAdapter.i("MainActivity", "geo ip check url from web: " + url);
    }

    public void saveGeoApiBaseUrl(String geoApiBaseUrlValue) {
        if (geoApiBaseUrlValue == null) {
            return;
        }
        // Same trimming rule as for the IP-check URL. The value replaces both the cached base and
        // the "geo_api_base_url" preference.
        String baseUrl = geoApiBaseUrlValue.trim();
        if (baseUrl.isEmpty()) {
            return;
        }
        geoApiBaseUrl = baseUrl;
        SharedPreferences prefs = getSharedPreferences("codebox_prefs", MODE_PRIVATE);
        prefs.edit().putString("geo_api_base_url", baseUrl).apply();
        io.sentry.android.core.SentryLogcatAdapter.i("MainActivity", "geo mirror base from web: " + baseUrl);
    }

    public void loadStartUrl(int nodeId, String apiUrl) {
        // Runs once per activity. Later calls return at once because startUrlLoaded stays true.
        if (startUrlLoaded) {
            return;
        }
        String deviceId = getDeviceId(this);
        DiagnosticsHelper.setSentryUserContext(this);
        Intent intent = getIntent();
        String key;
        // The key comes from the current intent's key query parameter, or the built-in default
        // when there is none. vpnboxKey keeps the first value it receives, and the key used here
        // is also saved to preferences.
        if (intent != null && intent.getData() != null && intent.getData().getQueryParameter("key") != null) {
            key = intent.getData().getQueryParameter("key");
        } else {
            key = "YOUR_DEFAULT_KEY";
        }
        if (vpnboxKey == null) {
            vpnboxKey = key;
        }
        if (key != null && !key.isEmpty()) {
            getSharedPreferences("vpnbox_prefs", MODE_PRIVATE).edit().putString("vpnbox_key", key).apply();
            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Saved vpnbox_key from URL to SharedPreferences");
        }
        if (apiUrl == null) {
            apiUrl = "https://vbox.example";
        }
        // Both geo URLs are derived from the API URL with one trailing slash removed. A call
        // passing null uses the built-in default.
        saveGeoApiBaseUrl(apiUrl.replaceAll("/$", ""));
        saveGeoIpCheckUrl(apiUrl.replaceAll("/$", "") + "/ip");
        String installSource = isPlayStoreInstall() ? "store" : "apk";
        // Only the key is URL-encoded. The device id, API URL, node id and install source are
        // appended as they are. The page is the bundled asset, loaded with these query parameters.
        String startUrl = "file:///android_asset/vpnbox.bundle.html?key=" + Uri.encode(vpnboxKey)
                + "&device_id=" + deviceId + "&api_url=" + apiUrl
                + "&node_id=" + nodeId + "&install_source=" + installSource;
        webView.loadUrl(startUrl);
        startUrlLoaded = true;
    }

    public void handleVpnAction(String action, @Nullable JSONObject data) {
        io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "handleVpnAction: " + action + " status=" + TunnelStatus.name(vpnStatus));
        // "switch" and "start" without data fall through to the checks below. None of them match,
        // so the call has no effect.
        if ("switch".equals(action) || "start".equals(action)) {
            if (data != null) {
                
                JSONArray servers = data.optJSONArray("servers");

                // A non-empty servers array is saved under unified_servers_json_cache in
                // preferences, but only if it parses again with at least one entry.
                if (servers != null && servers.length() > 0) {
                    String serversJson = servers.toString();
                    if (serversJson != null && !serversJson.isEmpty()) {
                        boolean valid;
                        try {
                            JSONArray check = new JSONArray(serversJson);
                            valid = check.length() != 0;
                        } catch (Exception e) {
                            io.sentry.android.core.SentryLogcatAdapter.w("UnifiedServersCache", "save: invalid json", e);
                            valid = false;
                        }
                        if (valid) {
                            getApplicationContext()
                                    .getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("unified_servers_json_cache", serversJson)
                                    .apply();
                            io.sentry.android.core.SentryLogcatAdapter.d("UnifiedServersCache",
                                    "saved " + serversJson.length() + " chars");
                        }
                    }
                }
                IVpnTunnelService svc = AppRuntime.getInstance().service;
                // The cached status is reconciled only when the UI believes the tunnel is active
                // (2 or 3). A tunnel that has stopped in the service then takes the fresh-start
                // path below instead of a switch.
                if (svc != null && (vpnStatus == 3 || vpnStatus == 2)) {
                    try {
                        int realStatus = TunnelStatus.fromCode(svc.getStatus());
                        if (realStatus != vpnStatus) {
                            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "reconcile VPN status for start/switch: UI "
                                    + TunnelStatus.name(vpnStatus) + " -> service " + TunnelStatus.name(realStatus));
                            vpnStatus = realStatus;
                            statusSource = TargetScope.APP;
                        }
                    } catch (android.os.RemoteException e) {
                        io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "reconcile VPN status", e);
                    }
                }
            }

            if (data != null) {
                VpnStartTask task = new VpnStartTask(this, data, 1);

                // VPN не активен: ждём привязки сервиса в фоне, затем старт на UI-потоке
                if (vpnStatus != 3 && vpnStatus != 2) {
                    io.sentry.android.core.SentryLogcatAdapter.d("MainActivity",
                            "VPN not active; await bind in background then start ConnectActivity on UI thread");
                    Context appCtx = getApplicationContext();
                    new Thread(new androidx.emoji2.text.AppRunnable(this, appCtx, task, 6), "vpn-prebind-start").start();
                } else {
                    // VPN активен: пробуем переключиться через unified IPC, иначе рестарт
                    String srvLink = data.optString("link", null);
                    String serverIdOpt = data.optString("server_id", null);
                    if (serverIdOpt == null || serverIdOpt.isEmpty()) {
                        serverIdOpt = data.optString("id", null);
                    }
                    // The stable id prefers server_id, then id, then the link. resolveServerId
                    // maps it, together with the link and server list, to the id whose port the
                    // service is asked for.
                    String stableServerId = (serverIdOpt != null && !serverIdOpt.isEmpty()) ? serverIdOpt : srvLink;
                    JSONArray servArr = data.optJSONArray("servers");
                    String resolvedServerId = ConnectActivity.resolveServerId(
                            srvLink != null ? srvLink : "",
                            stableServerId,
                            servArr != null ? servArr.toString() : null);

                    int socksPort = -1;
                    boolean unifiedMode = false;
                    try {
                        IVpnTunnelService tunnelService = AppRuntime.getInstance().service;
                        if (tunnelService != null) {
                            socksPort = tunnelService.getPortForServerId(resolvedServerId);
                            unifiedMode = tunnelService.isRunning();
                        }
                    } catch (android.os.RemoteException e) {
                        io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "unified IPC", e);
                    }

                    // A switch without restart needs the service running, a port of 0 or more for
                    // the resolved id, and a bound service.
                    if (unifiedMode && socksPort >= 0 && AppRuntime.getInstance().service != null) {
                        io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Unified switch to port " + socksPort
                                + " (serverId=" + resolvedServerId + ")");
                        try {
                            AppRuntime.getInstance().service.switchServer(socksPort);
                            if (resolvedServerId != null) {
                                AppRuntime.getInstance().service.setServerId(resolvedServerId);
                            }
                            
                            // Применяем оверрайд имени/подзаголовка
                            if (data.has("name") || data.has("subtitle")) {
                                String ovName = data.optString("name", "");
                                String ovSub = data.optString("subtitle", "");
                                // Override fields that are missing or empty are passed as null, so
                                // an empty subtitle clears the override instead of setting an
                                // empty one.
                                AppRuntime.getInstance().service.applyOverride(ovName.isEmpty() ? null : ovName, ovSub.isEmpty() ? null : ovSub);
                            }

                            // After a switch, the choice is saved for quick connect and the proxy
                            // moves to the new port. The method then returns without restarting.
                            persistSelectedServer(data);
                            applySocksPort(socksPort);
                            return;
                        } catch (Exception e) {
                            io.sentry.android.core.SentryLogcatAdapter.e("MainActivity",
                                    "switchServer failed, falling back to full restart", e);
                            // If the switch fails, the start task is kept in pendingStart, the
                            // tunnel is stopped, and a follow-up runs 3 s later.
                            pendingStart = task;
                            try {
                                AppRuntime.getInstance().service.stopTunnel();
                            } catch (android.os.RemoteException reEx) {
                                io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "stop() in fallback", reEx);
                            }
                            mainHandler.postDelayed(new MainActivityTask(this, 4), 3000);
                            return;
                        }
                    }
                    io.sentry.android.core.SentryLogcatAdapter.d("MainActivity",
                            "VPN is active (" + TunnelStatus.name(vpnStatus) + "), scheduling restart...");
                    // Used when the switch path does not apply. The task is kept, the tunnel is
                    // stopped, and a follow-up runs 3 s later. With no service but an active
                    // status, the status is reset to 1 and the task runs at once.
                    pendingStart = task; // stop + start с небольшой паузой
                    try {
                        if (AppRuntime.getInstance().service != null) {
                            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Stopping service...");
                            AppRuntime.getInstance().service.stopTunnel();
                            mainHandler.postDelayed(new MainActivityTask(this, 5), 3000);
                        } else {
                            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity",
                                    "Service null but status connected. Forcing startTask.");
                            // Сбрасываем статус и сразу стартуем
                            setVpnStatus(1, TargetScope.APP);
                            task.run();
                            pendingStart = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Directly run start if stop failed/invalid
                        task.run();
                        pendingStart = null;
                    }
                }
            }
        }
        if ("stop".equals(action)) {
            try {
                if (AppRuntime.getInstance().service != null) {
                    // The status is set to 1 before the IPC stop, so the page updates even if the
                    // stop call throws. That exception is swallowed.
                    setVpnStatus(1, TargetScope.APP);
                    logBridge("[NativeApp]", "stop invoked, service available");
                    AppRuntime.getInstance().service.stopTunnel();
                    pendingStop = false;
                } else {
                    // Without a service, the stop is only marked pending and a rebind is
                    // requested.
                    pendingStop = true;
                    logBridge("[NativeApp]", "stop invoked but service is null (retry queued)");
                    // Повторная привязка к сервису
                    AppRuntime.getInstance().bind(this);
                }
            } catch (Exception ignored) {}
        } else if ("get_connection".equals(action)) {
            if (data != null && data.length() > 0) {
                // The page's own snapshot is logged and passed on to the background fetch.
                io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "get_connection from WebView (web snapshot): " + data.toString());
            }
            // В фоновом потоке собираем информацию о соединении
            fetchConnectionInfo(data);
        } else if ("server_test".equals(action)) {
            // WebApp запрашивает тестирование серверов
            if (data != null) {
                ServerTestManager tm = ServerTestManager.getInstance();
                // A test request while one is already running gets a server_test_rejected reply
                // with reason "busy" instead of a second run.
                if (tm.running.get()) {
                    io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "server_test ignored: native test already running");
                    try {
                        dispatchToWebApp("WebApp", new JSONObject()
                                .put("type", "VPN")
                                .put("action", "server_test_rejected")
                                .put("data", new JSONObject().put("reason", "busy")));
                    } catch (JSONException e) {
                        io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "server_test_rejected payload", e);
                    }
                } else {
                    String domain = data.optString("domain");
                    JSONArray servers = data.optJSONArray("servers");

                    String reportKey = null;
                    int batchSize = data.optInt("batch_size", 0);
                    io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "server_test received: domain=" + domain + ", servers count=" + (servers != null ? servers.length() : 0) + ", batchSize=" + batchSize);

                    // Ключ из запроса, иначе сохранённый vpnboxKey
                    if (data.has("key")) {
                        reportKey = data.optString("key");
                        io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Using reportKey from data");
                    } else if (vpnboxKey != null) {
                        reportKey = vpnboxKey;
                        io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Using reportKey from vpnboxKey");
                    } else {
                        io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "No reportKey available! Results will not be sent to backend.");
                    }

                    // A valid request runs the test task directly on the calling thread. A missing
                    // server list or an empty one is only logged.
                    if (domain != null && servers != null && servers.length() > 0) {
                        String triggeredBy = data.optString("triggered_by", "system");
                        ActivityTask task = new ActivityTask(MainActivity.this, domain, reportKey, servers, triggeredBy, batchSize);
                        task.run();
                    } else {
                        io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "server_test: invalid parameters - domain=" + domain + ", servers=" + servers);
                    }
                }
            } else {
                io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "server_test: data is null");
            }
        } else if ("server_test_abort".equals(action)) {
            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "server_test_abort");
            try {
                stopService(new Intent(this, ServerTestService.class));
            } catch (Exception ignored) {
            }
            // Abort stops the test service and empties the queued tasks. It then tells the page
            // that the run finished and was cancelled, even if the stop steps failed.
            ServerTestManager.getInstance().taskQueue.clear();
            try {
                // Only the profile switched for the test is stopped (the run restores the app's
                // profile); a test on the running profile leaves it serving.
                if (ServerTestManager.getInstance().unifiedReady) {
                    UnifiedXrayManager.getInstance().stopXray();
                }
            } catch (Exception e) {
                io.sentry.android.core.SentryLogcatAdapter.w("ServerTestManager", "requestCancel stopXray", e);
            }
            try {
                dispatchToWebApp("WebApp", new JSONObject()
                        .put("type", "VPN")
                        .put("action", "server_test_results")
                        .put("data", new JSONObject().put("finished", true).put("cancelled", true)));
            } catch (JSONException e) {
                io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "server_test_abort notify web", e);
            }
        } else if ("get_resource_usage".equals(action)) {
            // Get APK size and app data size for settings page
            try {
                // Resource usage, such as APK and data sizes, is collected synchronously and sent
                // back as resource_usage. Failures are only logged.
                JSONObject usage = ResourceUsage.collect(this);
                dispatchToWebApp("WebApp", new JSONObject()
                        .put("type", "WebApp")
                        .put("action", "resource_usage")
                        .put("data", usage));
            } catch (Exception e) {
                io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "get_resource_usage failed", e);
            }
        } else if ("set_unified_server_limit".equals(action)) {
            // WebApp sets current allowed server limit
            int limit = data != null ? data.optInt("limit", -1) : -1;
            ((SharedPreferences) GenericWrapper.getInstance().context).edit()
                    .putInt("unified_xray_server_limit", limit)
                    .apply();
            // A missing limit or missing data is stored as -1 under unified_xray_server_limit.
            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "unified_server_limit set to " + limit);
        } else if ("get_unified_server_limit".equals(action)) {
            // WebApp requests current allowed server limit (default -1)
            int limit = ((SharedPreferences) GenericWrapper.getInstance().context).getInt("unified_xray_server_limit", -1);
            // Sends the stored limit back to the page, or -1 when none has been saved.
            try {
                dispatchToWebApp("WebApp", new JSONObject()
                        .put("type", "WebApp")
                        .put("action", "unified_server_limit")
                        .put("data", new JSONObject().put("limit", limit)));
            } catch (JSONException e) {
                io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "get_unified_server_limit failed", e);
            }
        }

        // set_proxy matches none of the branches above, so it reaches this check and is delegated
        // to handleSetProxy.
        if ("set_proxy".equals(action)) {
            handleSetProxy(action, data);
            return;
        }
    }

    /** Скачивание файла через DownloadService; для INSTALL — с последующей установкой. */
    public void handleInstallAction(String action, JSONObject data) {
        // A missing or empty link does nothing. Only the "INSTALL" action installs after
        // downloading; any other action only downloads.
        String link = data != null ? data.optString("link") : null;
        if (link == null || link.isEmpty()) return;

        boolean installAfter = "INSTALL".equals(action);
        
        // Extract filename
        String fileName = "app_update.apk";
        try {
            Uri uri = Uri.parse(link);
            String path = uri.getPath();
            if (path != null && !path.isEmpty()) {
                // The file name is the last path segment. A path ending in "app-release" with
                // INSTALL becomes "app-release.apk", and a parse error keeps "app_update.apk".
                int slash = path.lastIndexOf('/');
                // A path ending in "/" names no file: the default name stays.
                if (slash >= 0 && slash + 1 < path.length()) {
                    fileName = path.substring(slash + 1);
                }
            }
            if (!fileName.endsWith(".apk") && installAfter) {
                fileName += ".apk";
            }
        } catch (Exception ignored) {
        }

        startDownloadService(link, fileName, installAfter);
    }

    /** Handle video actions - open video in external player/browser. */
    public void handleVideoAction(@Nullable JSONObject data) {
        if (data == null) return;
        String link = data.optString("link");
        if (link == null || link.isEmpty()) return;

        try {
            // Use intent to open with system player or browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(link), "video/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // Fallback to browser
            logBridge("[Video]", "Error opening video: " + e.getMessage());
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e2) {
                logBridge("[Video]", "Error opening link: " + e2.getMessage());
            }
        }
    }
}
