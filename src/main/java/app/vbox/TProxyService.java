/*
 * Runs a VPN tunnel on Android in two layers: a TUN interface built by establishVpn, and the
 * native hev-socks5-tunnel service (TProxy), which forwards TUN traffic to a local SOCKS port
 * served by Xray through LibXray. connect writes config.json, starts Xray and then TProxy.
 * connectUnified and switchServer only restart TProxy and leave Xray as it is. Each start runs on
 * a new thread because the native start call blocks until the service exits. tunFd is guarded by
 * this object's monitor, and tproxyNativeLock serializes each stop-then-start of the native
 * service. The unifiedMode flag, set at connect time, decides whether disconnect also stops Xray.
 */
package app.vbox;

import android.annotation.SuppressLint;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import foreground.ForegroundNotifier;

import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;
import io.sentry.Sentry;

import com.google.gson.Gson;

import app.report.DiagnosticsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import libXray.LibXray;

public class TProxyService {
    private final VpnTunnelService vpnService;
    private ParcelFileDescriptor tunFd;
    /**
     * The same MTU goes to the VpnService builder and into tproxy.conf, so the TUN interface and
     * the native tunnel agree on packet size.
     */
    private int MTU = 8500;
    /**
     * Set to true by connectUnified and to false by connect. stopXrayAfterTunnel reads it to skip
     * stopping Xray, then clears it.
     */
    private volatile boolean unifiedMode = false; // флаг единого режима
    /**
     * Held for the whole of stopAndStartTProxy. This keeps two background threads from
     * interleaving native stop and start calls.
     */
    private final Object tproxyNativeLock = new Object();

    public TProxyService(VpnTunnelService vpnService) {
        if (vpnService == null) {
            throw new IllegalArgumentException("Must provide a VPN service instance");
        }
        this.vpnService = vpnService;
    }

    /**
     * These static entry points only forward to the private background methods. They run on the
     * calling thread and start no thread of their own.
     */
    public static void runSwitchServer(TProxyService service, int socksPort) {
        service.switchServerInBackground(socksPort);
    }

    public static void runConnectUnified(TProxyService service, int socksPort) {
        service.connectUnifiedInBackground(socksPort);
    }

    public static void runConnect(TProxyService service, String configData, Integer socksPort) {
        service.connectInBackground(configData, socksPort);
    }

    /**
     * Фоновый connect (обычный режим - Xray остаётся активным)
     */
    private void connectInBackground(String configData, Integer socksPort) {
        try {
            // Any failure while preparing the config, starting Xray or starting TProxy reaches
            // here as a Throwable, so no exception leaks out of the worker thread.
            runConnectLegacy(configData, socksPort);
        } catch (Throwable e) {
            SentryLogcatAdapter.e("TProxyService", "connect thread failed", e);
            DiagnosticsHelper.captureException("TProxyService.connect", e);
            // Not connected: the stop path takes the tunnel down, as for a failed start.
            vpnService.mainHandler.post(new VpnTunnelTask(vpnService, 4));
        }
    }

    /**
     * Фоновый connect (единый режим - Xray не трогаем)
     */
    private void connectUnifiedInBackground(int socksPort) {
        // No config is written and Xray is not called here. A failure lands in the same catch and
        // posts the same tunnel task as a failed normal connect.
        try {
            // В едином режиме Xray уже запущен, просто поднимаем tproxy
            stopAndStartTProxy(socksPort);
            
        } catch (Throwable e) {
            SentryLogcatAdapter.e("TProxyService", "connectUnified failed", e);
            DiagnosticsHelper.captureException("TProxyService.connectUnified", e);
            vpnService.mainHandler.post(new VpnTunnelTask(vpnService, 4));
        }
    }

    /**
     * Фоновый switchServer: ТОЛЬКО перезапускаем tproxy, Xray не трогаем!
     */
    private void switchServerInBackground(int socksPort) {
        // Unlike the connect paths, a failure here is only logged: no task is posted and the
        // tunnel stays up without a running TProxy.
        try {
            SentryLogcatAdapter.d("TProxyService", "switchServer: restart tproxy \u2192 port " + socksPort);
            stopAndStartTProxy(socksPort);
            SentryLogcatAdapter.d("TProxyService", "Switch to port " + socksPort + " done");
        } catch (Throwable e) {
            SentryLogcatAdapter.e("TProxyService", "switchServer failed", e);
        }
    }

    /**
     * Обычный режим - полный перезапуск Xray и TProxy
     */
    private void runConnectLegacy(String configData, Integer socksPort) {
        // Prepares and starts Xray, then starts TProxy. Any failure is raised as
        // IllegalStateException, which connectInBackground turns into a posted task.
        try {
            File file = new File(vpnService.getFilesDir(), "config.json");
            
            // Удаляем пути к лог-файлам из config.json
            String modifiedConfig = configData;
            // Removing log.access and log.error keeps Xray from opening the log file paths named
            // in the incoming config. If the JSON does not parse, modifiedConfig keeps the
            // original text unchanged.
            try {
                org.json.JSONObject configJson = new org.json.JSONObject(configData);
                
                // Удаляем пути access/error из секции log
                if (configJson.has("log")) {
                    org.json.JSONObject logObj = configJson.getJSONObject("log");
                    logObj.remove("access");
                    logObj.remove("error");
                    SentryLogcatAdapter.d("TProxyService", "Removed log file paths from config");
                }
                
                modifiedConfig = configJson.toString();
            } catch (Exception e) {
                SentryLogcatAdapter.e("TProxyService", "Failed to parse/modify config for logs", e);
                // Продолжаем с оригинальной конфигурацией
            }
            
            // The temp-file-then-rename write means Xray never reads a half-written config.json.
            writeConfigFileAtomically(file, modifiedConfig.getBytes(StandardCharsets.UTF_8));
            
            // An empty file is only recorded as a breadcrumb. Startup still goes on, and Xray's
            // own error decides the outcome.
            if (file.length() <= 0) {
                SentryLogcatAdapter.w("TProxyService", "config.json empty after write");
                DiagnosticsHelper.addBreadcrumbIfEnabled("config_json_empty", "xray", SentryLevel.ERROR);
            }

            try {
                // Подготовка запроса
                String datDir = vpnService.getFilesDir().getAbsolutePath();
                // The request names the config by path, not by content. For this reason the
                // geosite retry below can reuse the same b64 once the file has been rewritten. 64
                // * 1024 * 1024 = 67108864 is passed as maxMemory.
                String requestJson = new Gson().toJson(
                    new RunXrayRequest(
                        datDir,
                        file.getAbsolutePath(),
                        64 * 1024 * 1024L
                    )
                );
                // NO_WRAP keeps the Base64 on one line with no newline characters inside the
                // request string.
                String b64 = android.util.Base64.encodeToString(requestJson.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);

                SentryLogcatAdapter.d("TProxyService", "Starting Xray with datDir: " + datDir);
                DiagnosticsHelper.addBreadcrumbIfEnabled("xray_run_start", "xray", SentryLevel.INFO);
                try {
                    Sentry.setExtra("xray.datDir", datDir);
                } catch (Exception contextError) {
                    SentryLogcatAdapter.e("SentryHelper", "Failed to set context", contextError);
                }
                
                // Вызов LibXray
                String respB64 = null;
                try {
                    // Any exception from runXray is reported and rethrown, so it reaches the
                    // Xray-start catch below.
                    respB64 = LibXray.runXray(b64);
                    SentryLogcatAdapter.d("TProxyService", "LibXray.runXray result: " + respB64);
                } catch (Exception e) {
                    SentryLogcatAdapter.e("TProxyService", "LibXray.runXray exception", e);
                    DiagnosticsHelper.captureException("LibXray.runXray failed - critical Xray error", e);
                    throw e;
                }
                
                String err = null;
                if (respB64 == null) {
                    IllegalStateException e = new IllegalStateException("Xray run error (null response)");
                    DiagnosticsHelper.addBreadcrumb("Xray returned null response", SentryLevel.ERROR);
                    DiagnosticsHelper.captureException("Xray returned null - critical failure", e);
                    throw e;
                } else {
                    // The response is Base64 of a JSON object. A missing or false "success" counts
                    // as failure, and "error" supplies the message, or "Unknown error" if it is
                    // absent.
                    byte[] data = android.util.Base64.decode(respB64, android.util.Base64.DEFAULT);
                    String resp = new String(data, StandardCharsets.UTF_8);
                    org.json.JSONObject obj = new org.json.JSONObject(resp);
                    boolean ok = obj.optBoolean("success");
                    if (!ok) {
                        err = obj.optString("error", "Unknown error");
                        
                        // Фоллбек: при ошибке geosite правим правила маршрутизации и перезапускаем Xray.
                        if (err.contains("list not found in geosite.dat: CATEGORY-ADS-ALL") ||
                            err.contains("code not found in geosite.dat: RU") ||
                            err.contains("failed to load geosite: RU") ||
                            err.contains("code not found in geosite.dat: GEOLOCATION-RU") ||
                            err.contains("failed to load geosite: GEOLOCATION-RU")) {
                            
                            SentryLogcatAdapter.w("TProxyService", "Missing geosite entry detected. Attempting to fix config...");
                            // The edit starts from modifiedConfig, so the removal of log paths is
                            // kept in the rewritten file.
                            org.json.JSONObject config = new org.json.JSONObject(modifiedConfig);
                            
                            if (config.has("routing")) {
                                org.json.JSONObject routing = config.getJSONObject("routing");
                                if (routing.has("rules")) {
                                    org.json.JSONArray rules = routing.getJSONArray("rules");
                                    // Заменяем geosite:ru/geolocation-ru на geoip:ru,
                                    // правила с geosite:category-ads-all удаляем
                                    org.json.JSONArray adjustedRules = new org.json.JSONArray();
                                    // Example: a rule with domain ["geosite:ru","example.com"]
                                    // keeps domain ["example.com"] and gains ip ["geoip:ru"]. A
                                    // rule with domain ["geosite:category-ads-all"] is dropped. A
                                    // rule with no domain array is copied unchanged.
                                    for (int i = 0; i < rules.length(); i++) {
                                        org.json.JSONObject rule = rules.getJSONObject(i);
                                        boolean shouldSkip = false;
                                        // массива domain может не быть
                                        if (rule.has("domain")) {
                                            org.json.JSONArray domains = rule.getJSONArray("domain");
                                            for (int j = 0; j < domains.length(); j++) {
                                                // The match is on a lowercase copy, so the spellings
                                                // GEOSITE:RU and geosite:ru are handled the same
                                                // way.
                                                String domain = domains.getString(j).toLowerCase(Locale.ROOT);
                                                if (domain.contains("geosite:category-ads-all")) {
                                                    // Не используем geosite — пропустить это правило
                                                    shouldSkip = true;
                                                    break;
                                                }
                                                if (domain.contains("geosite:ru") || domain.contains("geosite:geolocation-ru")) {
                                                    // Заменим на ip:geoip:ru, если ip массив уже не содержит
                                                    domains.put(j, "__REMOVE_DOMAIN__");
                                                    org.json.JSONArray ipArr = rule.optJSONArray("ip");
                                                    if (ipArr == null) { ipArr = new org.json.JSONArray(); rule.put("ip", ipArr); }
                                                    boolean hasRuRange = false;
                                                    // geoip:ru is added at most once per rule, even when
                                                    // several domain entries match (the comparison
                                                    // ignores case).
                                                    for (int k = 0; k < ipArr.length(); k++) {
                                                        if ("geoip:ru".equalsIgnoreCase(ipArr.optString(k))) { hasRuRange = true; break; }
                                                    }
                                                    if (!hasRuRange) {
                                                        ipArr.put("geoip:ru");
                                                    }
                                                }
                                            }
                                        }
                                        // Чистим удаленные домены
                                        if (rule.has("domain")) {
                                            org.json.JSONArray cleaned = new org.json.JSONArray();
                                            org.json.JSONArray domains = rule.getJSONArray("domain");
                                            for (int j = 0; j < domains.length(); j++) {
                                                String domain = domains.optString(j, "");
                                                if (!"__REMOVE_DOMAIN__".equals(domain)) cleaned.put(domain);
                                            }
                                            // Leaving an empty domain array would give a rule that
                                            // matches no domains, so the key is removed instead
                                            // and only ip conditions remain.
                                            if (cleaned.length() > 0) rule.put("domain", cleaned); else rule.remove("domain");
                                        }
                                        if (!shouldSkip) {
                                            adjustedRules.put(rule);
                                        }
                                    }
                                    // The rule list is replaced as a whole with the kept rules in
                                    // their original order.
                                    routing.put("rules", adjustedRules);
                                    
                                    // Сохраняем исправленный конфиг
                                    String fixedConfig = config.toString();
                                    writeConfigFileAtomically(file, fixedConfig.getBytes(StandardCharsets.UTF_8));
                                    
                                    SentryLogcatAdapter.w("TProxyService", "Retrying Xray with fixed config...");
                                    
                                    // Перезапускаем Xray с исправленным конфигом
                                    respB64 = LibXray.runXray(b64);
                                    if (respB64 != null) {
                                        data = android.util.Base64.decode(respB64, android.util.Base64.DEFAULT);
                                        resp = new String(data, StandardCharsets.UTF_8);
                                        obj = new org.json.JSONObject(resp);
                                        ok = obj.optBoolean("success");
                                        if (ok) {
                                            SentryLogcatAdapter.i("TProxyService", "Retry successful!");
                                            err = null; // Очищаем ошибку
                                        } else {
                                            err = obj.optString("error", "Unknown error after retry");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Both the first failure and a failed retry end here. The config preview is capped
                // at 500 characters plus "..." so the diagnostic extra stays small.
                if (err != null) {
                    IllegalStateException e = new IllegalStateException("Xray error: " + err);
                    DiagnosticsHelper.addBreadcrumb("Xray configuration error: " + err, SentryLevel.ERROR);
                    try {
                        Sentry.setExtra("xray.error", err);
                    } catch (Exception contextError) {
                        SentryLogcatAdapter.e("SentryHelper", "Failed to set context", contextError);
                    }
                    
                    // Логируем часть конфигурации для диагностики (но не всю!)
                    String configPreview = modifiedConfig.length() > 500
                        ? modifiedConfig.substring(0, 500) + "..."
                        : modifiedConfig;
                    try {
                        Sentry.setExtra("xray.config", configPreview);
                    } catch (Exception contextError) {
                        SentryLogcatAdapter.e("SentryHelper", "Failed to set context", contextError);
                    }
                    
                    DiagnosticsHelper.captureException("Xray failed to start - configuration error", e);
                    throw e;
                }
            } catch (Exception e) {
                // The IllegalStateException thrown for an Xray error is caught here, reported
                // again, and rethrown with only its message.
                SentryLogcatAdapter.e("TProxyService", "Xray start failed", e);
                DiagnosticsHelper.addBreadcrumb("Xray startup exception: " + e.getMessage(), SentryLevel.ERROR);
                DiagnosticsHelper.captureException("Xray startup failed - critical error", e);
                throw new IllegalStateException(e.getMessage());
            }
        } catch (Exception e) {
            // Failures from the config write and the Xray block both arrive here. They are wrapped
            // once more, so the original cause chain is not kept past this point.
            SentryLogcatAdapter.e("TProxyService", "Config prep failed", e);
            DiagnosticsHelper.addBreadcrumb("Xray config preparation failed: " + e.getMessage(), SentryLevel.ERROR);
            DiagnosticsHelper.captureException("Xray config preparation failed", e);
            throw new IllegalStateException(e.getMessage());
        }

        try {
            // TProxy starts only after Xray reported success. This call blocks this background
            // thread until the native service exits.
            stopAndStartTProxy(socksPort);
        } catch (IOException e) {
            SentryLogcatAdapter.e("TProxyService", "TProxy start failed", e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Writes tproxy.conf for the native tunnel, then starts it on the current TUN descriptor. The
     * call returns only when the native service exits.
     */
    @SuppressLint("DefaultLocale")
    private void startTProxyOnly(int socksPort) throws IOException {
        File tproxyFile = new File(vpnService.getFilesDir(), "tproxy.conf");
        // The old file is deleted first so FileOutputStream writes a fresh file. A failed delete
        // is ignored because the write truncates anyway.
        if (tproxyFile.exists()) tproxyFile.delete();
        String text = String.format(
            "tunnel:\n" +
            "  name: %s\n" +
            "  mtu: %d\n\n" +
            "socks5:\n" +
            "  port: %d\n" +
            "  address: 127.0.0.1\n" +
            "  udp: 'udp'\n\n" +
            "misc:\n" +
            "  task-stack-size: 20480\n" +
            "  connect-timeout: 5000\n" +
            "  read-write-timeout: 60000\n" +
            "  log-file: stderr\n" +
            "  log-level: warn\n",
            vpnService.getString(R.string.app_name), MTU, socksPort);
        FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(tproxyFile), tproxyFile);
        try {
            // getBytes() uses the platform default charset, which on Android is UTF-8.
            fos.write(text.getBytes());
        } finally {
            fos.close();
        }

        SentryLogcatAdapter.d("TProxyService", "Starting TProxy native service (port=" + socksPort + ")...");
        int tunFdInt;
        // The descriptor is read under the same monitor that tearDownVpn and establishVpn use. The
        // native start then runs outside that monitor with the copied int, so TUN teardown is not
        // blocked while TProxy runs.
        synchronized (this) {
            if (tunFd == null) {
                DiagnosticsHelper.addBreadcrumbIfEnabled("tun_fd_null_before_tproxy_start", "vpn", SentryLevel.WARNING);
                throw new IOException("TUN fd not available");
            }
            try {
                // ParcelFileDescriptor.getFd throws IllegalStateException once the descriptor is
                // closed. That case is reported as an IOException, like a null descriptor.
                tunFdInt = tunFd.getFd();
            } catch (IllegalStateException e) {
                DiagnosticsHelper.addBreadcrumbIfEnabled("tun_fd_closed_before_tproxy_start", "vpn", SentryLevel.WARNING);
                throw new IOException("TUN fd already closed", e);
            }
        }
        DiagnosticsHelper.addBreadcrumbIfEnabled("tproxy_native_start port=" + socksPort, "vpn", SentryLevel.INFO);
        // Блокирующий нативный вызов TProxyStartService из hev-socks5-tunnel.
        TProxyStartService(tproxyFile.getAbsolutePath(), tunFdInt);
        SentryLogcatAdapter.d("TProxyService", "TProxy native service exited");
    }

    /**
     * Перезапуск только нативного TProxy; Xray не трогаем.
     */
    private void stopAndStartTProxy(int socksPort) throws IOException {
        // The stop comes first so that a service still running is replaced rather than duplicated.
        // A throwable from the stop is expected when nothing is running and is only logged. The
        // lock stays held through the blocking start, so a concurrent restart waits until that
        // start returns.
        synchronized (tproxyNativeLock) {
            try {
                TProxyStopService();
            } catch (Throwable t) {
                SentryLogcatAdapter.d("TProxyService", "TProxyStopService before start (expected if idle): " + t.getMessage());
            }
            startTProxyOnly(socksPort);
        }
    }

    /** Запись конфига: сброс на диск + атомарная замена (rename), иначе копирование. */
    private static void writeConfigFileAtomically(File dst, byte[] bytes) throws IOException {
        File dir = dst.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create config directory");
        }
        File tmp = new File(dir, dst.getName() + ".tmp");
        FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(tmp), tmp);
        try {
            fos.write(bytes);
            // sync() flushes the data to storage before the rename, so a crash cannot leave a
            // renamed but empty file.
            fos.getFD().sync();
        } finally {
            fos.close();
        }
        // dst is deleted before the rename so the target name is free. Between the delete and the
        // rename no config file exists. If the delete fails, the temp file is removed and the old
        // config stays.
        if (dst.exists() && !dst.delete()) {
            tmp.delete();
            throw new IOException("Could not remove old config file");
        }
        if (tmp.renameTo(dst)) {
            return;
        }
        FileOutputStream out = null;
        FileInputStream in = null;
        try {
            in = SentryFileInputStream.Factory.create(new FileInputStream(tmp), tmp);
            out = SentryFileOutputStream.Factory.create(new FileOutputStream(dst), dst);
            FileChannel src = in.getChannel();
            FileChannel dstCh = out.getChannel();
            long size = src.size();
            long pos = 0;
            // transferTo may move fewer bytes than asked, so the loop advances pos until all size
            // bytes are copied. An empty file copies nothing.
            while (pos < size) {
                pos += src.transferTo(pos, size - pos, dstCh);
            }
            // force(true) flushes both content and metadata of the copy, matching the sync done on
            // the temp file.
            dstCh.force(true);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // The temp file is removed whether the copy succeeded or threw.
            tmp.delete();
        }
    }

    /**
     * Builds and stores the TUN interface and returns whether a descriptor was obtained. It
     * returns false on any exception, and also when establish returns null, which happens when VPN
     * permission is not granted. It is synchronized with tearDownVpn and the tunFd readers.
     */
    public synchronized boolean establishVpn() {
        try {
            final int prefix = 16;
            VpnService.Builder builder = vpnService.new Builder()
                .setSession((String) vpnService.getApplicationContext().getPackageManager().
                    getApplicationLabel(vpnService.getApplicationContext().getPackageManager().
                    getApplicationInfo(vpnService.getPackageName(), 0)))
                .setMtu(MTU)
                .addAddress("198.18.0.1", prefix)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
                .addDnsServer("8.8.4.4")
                .addDisallowedApplication(vpnService.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundNotifier.configure(builder);
            }
            try {
                builder.addDisallowedApplication(vpnService.getPackageName());
            } catch (Exception e) {
                SentryLogcatAdapter.e("TProxyService", "Failed to exclude app package", e);
            }
            // Any earlier descriptor in tunFd is overwritten without being closed here.
            tunFd = builder.establish();
            SentryLogcatAdapter.d("TProxyService", "establishVpn: tunFd=" + (tunFd != null ? tunFd.getFd() : "null"));
            return tunFd != null;
        } catch (Exception e) {
            SentryLogcatAdapter.e("TProxyService", "establishVpn failed", e);
            return false;
        }
    }

    /**
     * Reads counters straight from the native library. The layout of the returned array is set by
     * hev-socks5-tunnel.
     */
    public long[] getStats() {
        return TProxyGetStats();
    }

    private static native void TProxyStartService(String configPath, int fd);
    private static native void TProxyStopService();
    private static native long[] TProxyGetStats();

    /**
     * Gson serializes the three fields by name, so datDir, configPath and maxMemory are the JSON
     * keys that LibXray receives.
     */
    public static class RunXrayRequest {
        private String datDir;
        private String configPath;
        private Long maxMemory;

        public RunXrayRequest(String datDir, String configPath, Long maxMemory) {
            this.datDir = datDir;
            this.configPath = configPath;
            this.maxMemory = maxMemory;
        }
    }

    static {
        // Runs when the class is loaded, so all three native methods are bound before any instance
        // exists. If the library is missing, class loading fails.
        System.loadLibrary("hev-socks5-tunnel");
    }

    /**
     * Вызов нативного {@code TProxyStopService}.
     */
    public void stopTProxyNative() {
        // Errors from the native stop are logged and reported but never rethrown, so disconnect
        // still goes on to stop Xray.
        DiagnosticsHelper.addBreadcrumbIfEnabled("stop_tproxy_native", "vpn", SentryLevel.INFO);
        try {
            SentryLogcatAdapter.d("TProxyService", "Stopping TProxy (native) before closing TUN");
            TProxyStopService();
        } catch (Throwable t) {
            SentryLogcatAdapter.e("TProxyService", "Error stopping TProxy", t);
            DiagnosticsHelper.captureException("Error stopping TProxy", t);
        }
    }

    /**
     * Останавливает Xray, если не включён единый режим; затем сбрасывает флаг единого режима.
     */
    public void stopXrayAfterTunnel() {
        // In unified mode Xray is left running. The flag is then reset in both branches, so the
        // next stop defaults to stopping Xray unless connectUnified sets it again.
        if (!unifiedMode) {
            try {
                SentryLogcatAdapter.d("TProxyService", "Stopping Xray...");
                DiagnosticsHelper.addBreadcrumbIfEnabled("stop_xray_after_tun", "xray", SentryLevel.INFO);
                LibXray.stopXray();
            } catch (Throwable t) {
                SentryLogcatAdapter.e("TProxyService", "Error stopping Xray", t);
                DiagnosticsHelper.captureException("Error stopping Xray", t);
            }
        } else {
            SentryLogcatAdapter.d("TProxyService", "Unified mode: Xray not stopped");
        }
        unifiedMode = false;
    }

    /**
     * Закрыть TUN.
     */
    public synchronized void tearDownVpn() {
        // Repeated calls are no-ops. tunFd is cleared even when close fails, so later starts
        // report that the TUN is not available instead of using a dead descriptor.
        if (tunFd == null) return;
        DiagnosticsHelper.addBreadcrumbIfEnabled("tun_teardown", "vpn", SentryLevel.INFO);
        try {
            SentryLogcatAdapter.d("TProxyService", "Closing TUN file descriptor");
            tunFd.close();
        } catch (IOException e) {
            SentryLogcatAdapter.e("TProxyService", "Error closing TUN fd", e);
        } finally {
            tunFd = null;
        }
    }

    /**
     * Переключить сервер: перезапуск TProxy на новом SOCKS порту
     */
    public void switchServer(int socksPort) {
        // Only the null check runs under the monitor. The restart itself runs on a named thread
        // and does not hold this object's lock.
        synchronized (this) {
            if (tunFd == null) {
                SentryLogcatAdapter.e("TProxyService", "switchServer: tunFd is null");
                return;
            }
        }
        new Thread(() -> switchServerInBackground(socksPort), "tproxy-switch").start();
    }

    /**
     * Подключить с указанным SOCKS портом (обычный режим: запуск Xray и TProxy)
     */
    public synchronized void connect(String configData, Integer socksPort) {
        // Without a TUN descriptor this fails at once on the caller's thread, not in the
        // background thread.
        if (tunFd == null) {
            throw new IllegalStateException("Must establish the VPN before connecting the tunnel.");
        }
        // The flag is set before the thread starts, so a disconnect issued right after this call
        // stops Xray too.
        unifiedMode = false; // обычный режим
        new Thread(() -> connectInBackground(configData, socksPort)).start();
    }

    /**
     * Подключить в едином режиме (Xray не трогаем)
     */
    public void connectUnified(int socksPort) {
        if (tunFd == null) {
            throw new IllegalStateException("Must establish the VPN before connecting the tunnel.");
        }
        // The flag is set before the thread starts, so a disconnect issued right after this call
        // leaves Xray running.
        unifiedMode = true; // единый режим
        new Thread(() -> connectUnifiedInBackground(socksPort), "tproxy-unified").start();
    }

    /**
     * TProxy is stopped before Xray, so the tunnel stops forwarding to the SOCKS port before that
     * port goes away. The TUN interface itself stays open until tearDownVpn.
     */
    public void disconnect() {
        stopTProxyNative();
        stopXrayAfterTunnel();
    }
}
