/*
 * Runs the device VPN session. handleStartCommand sets status 2, shows a connecting foreground
 * notification and brings the tunnel up through a lazily created TProxyService. handleStopCommand
 * sends session statistics from a background thread, resets per-session fields and tears the
 * tunnel down, then handleTunnelDisconnected clears the notification, asks XrayCoreService to sync
 * and returns to status 1. Every status change goes through updateStatus, which mirrors it into
 * statusCode, broadcasts it within the package and takes or releases the wake and Wi-Fi locks. The
 * main-thread handler carries the shared retryTask and the delayed follow-ups.
 */
package app.vbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.Formatter;

import androidx.emoji2.text.AppRunnable;

import com.google.android.gms.internal.measurement.FlaggedValue;

import foreground.ForegroundNotifier;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.SentryLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.measurement.PrefsChangeListener;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;

import app.report.DiagnosticsHelper;

import scheduling.PendingStatusTask;

import app.tasks.ContextCallback;

import status.TunnelStatus;

import util.AppUtils;

public class VpnTunnelService extends VpnService {

    /**
     * Static mirror of status, stored as TunnelStatus.code(status) by updateStatus, so
     * scheduleRetry and other code can read the state without an instance.
     */
    public static volatile int statusCode = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new MetricsThreadFactory());

    /**
     * Current tunnel state. The code treats 1 as disconnected (locks released, "VPN disconnected"
     * logged), 2 as the state set while a start is in progress, and 3 as connected (locks taken,
     * connectedSince set).
     */
    public volatile int status = 1;
    /**
     * Local SOCKS port of the session, or -1 when there is none. updateStatus adds the socks_port
     * and socks_host extras only while it is above zero.
     */
    public int socksPort = -1;
    public String serverName;
    public String serverSubtitle;

    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock cpuWakeLock;
    public PrefsChangeListener prefsListener;
    public TProxyService proxyService;

    public PendingStatusTask pendingStatusTask;

    /**
     * Time the session first reached status 3. It stays unchanged on repeated status 3 updates and
     * is cleared on status 1.
     */
    public Date connectedSince;

    public long rxSnapshot = 0L;
    public long txSnapshot = 0L;
    public long rxBytes = 0L;
    public long txBytes = 0L;
    public long pingTotalTime = 0L;
    public long pingSampleTime = 0L;
    public long maxRxSpeed = 0L;
    public long maxTxSpeed = 0L;
    /**
     * Wall-clock start of the stats session. Any value above zero makes handleStopCommand send a
     * session report, and zero skips the report.
     */
    public long sessionStartTime = 0L;
    public boolean smartEnabled = false;
    /**
     * elapsedRealtime of the last traffic refresh, used for the 2800 ms throttle. Zero means no
     * refresh has happened, so the next one always runs.
     */
    public long lastNotifyTime = 0L;
    /**
     * Kept between updates so the notification's when time, and with it the chronometer, stays at
     * the first build. It is reset to null on disconnect.
     */
    public NotificationCompat.Builder notificationBuilder;
    public String serverId = null;
    public Handler runnableHandler;
    public long pingSum = 0;
    public int pingCount = 0;
    /**
     * Integer.MAX_VALUE marks "no ping sample yet". handleStopCommand reports it as 0.
     */
    public int minPing = Integer.MAX_VALUE;
    public int maxPing = 0;
    /**
     * One shared instance so removeCallbacks(retryTask) in the start, stop, disconnect and retry
     * paths cancels whatever copy is pending.
     */
    public final VpnTunnelTask retryTask = new VpnTunnelTask(this, 2);
    public final VpnTunnelBinder localBinder = new VpnTunnelBinder(this);

    // Reads an HTTP response and returns its body; fails unless the status line reports 200.
    public static String readHttpBody(InputStream socketIn) throws IOException {
        // The header bytes gather here until the blank line is found. Any body bytes that arrived
        // in the same reads are split off afterwards.
        ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int bodyOffset = -1;
        while (bodyOffset < 0) {
            int n = socketIn.read(chunk);
            if (n < 0) {
                throw new IOException("EOF before HTTP headers complete");
            }
            headerBuf.write(chunk, 0, n);
            byte[] b = headerBuf.toByteArray();
            // The whole buffer is rescanned after each read, so a CRLFCRLF split across two reads
            // is still found. For example, "HTTP/1.1 200 OK\r\n\r\nhi" has its first \r at index
            // 15, which gives bodyOffset 19 and leaves "hi" as the start of the body.
            for (int i = 0; i + 3 < b.length; i++) {
                if (b[i] == '\r' && b[i + 1] == '\n' && b[i + 2] == '\r' && b[i + 3] == '\n') {
                    bodyOffset = i + 4;
                    break;
                }
            }
            // The limit is 256 * 1024 = 262144 bytes. It is checked only after scanning, so a read
            // that both completes the headers and passes the limit still succeeds.
            if (headerBuf.size() > 256 * 1024) {
                throw new IOException("HTTP headers too large");
            }
        }
        byte[] all = headerBuf.toByteArray();
        String head = new String(all, 0, bodyOffset, StandardCharsets.UTF_8);
        // The status check is textual. Any occurrence of " 200 " in the header block passes, as do
        // status lines that begin with HTTP/1.1 200 or HTTP/1.0 200.
        if (!head.contains(" 200 ") && !head.startsWith("HTTP/1.1 200") && !head.startsWith("HTTP/1.0 200")) {
            // The error message keeps at most the first 160 characters, with CR and LF turned into
            // spaces so it stays on one line.
            String err = head.length() > 160 ? head.substring(0, 160) : head;
            throw new IOException("unexpected HTTP status: " + err.replace('\r', ' ').replace('\n', ' '));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (bodyOffset < all.length) {
            body.write(all, bodyOffset, all.length - bodyOffset);
        }
        int r;
        // The body is read until the stream ends, with no use of Content-Length, so this returns
        // only once the peer closes or ends the stream.
        while ((r = socketIn.read(chunk)) > 0) {
            body.write(chunk, 0, r);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    public final String trafficSummary() {
        // The counters are read into locals once, so a single consistent value of each is
        // formatted.
        long rx = rxBytes;
        long tx = txBytes;
        return "↓ " + Formatter.formatFileSize(this, rx) + "  ↑ " + Formatter.formatFileSize(this, tx);
    }

    public final boolean ensureUnifiedXray(String rawConfigs) {
        try {
            // Parses the raw server JSON into an array plus a flag, then asks the shared
            // UnifiedXrayManager to have it running. On success a VpnTunnelTask with code 0 is
            // posted to the main thread. Any Throwable, including a parse failure, is logged and
            // gives false.
            FlaggedValue parsed = UnifiedXrayManager.parseServersJson(rawConfigs);
            boolean ok = UnifiedXrayManager.getInstance().ensureRunning((JSONArray) parsed.value, parsed.flag);
            if (ok) {
                mainHandler.post(new VpnTunnelTask(this, 0));
            }
            return ok;
        } catch (Throwable t) {
            SentryLogcatAdapter.e("VpnTunnelService", "ensureUnifiedXray", t);
            return false;
        }
    }

    public final void handleTunnelDisconnected() {
        // Drops a pending retry so it cannot restart the tunnel right after this teardown.
        mainHandler.removeCallbacks(retryTask);
        // The pending status task belongs to runnableHandler, not mainHandler, so it is removed
        // there and the reference is cleared.
        Handler h = runnableHandler;
        if (h != null) {
            PendingStatusTask p = pendingStatusTask;
            if (p != null) {
                h.removeCallbacks(p);
                pendingStatusTask = null;
            }
        }
        // stopForeground(true) also removes the ongoing notification.
        stopForeground(true);
        // The next session's notification starts its time afresh.
        notificationBuilder = null;
        try {
            synchronized (XrayCoreService.sLock) {
                // sStopRequested is cleared under sLock before XrayCoreService is told to sync,
                // so that service sees the flag and the request together.
                XrayCoreService.sStopRequested = false;
            }
            Intent xray = new Intent(getApplicationContext(), XrayCoreService.class);
            xray.setAction("ms.f2p.vbox.XrayCore.SYNC_STATE");
            getApplicationContext().startService(xray);
        } catch (Exception e) {
            SentryLogcatAdapter.w("VpnTunnelService", "onVpnTunnelDisconnected", e);
        }
        // socksPort is cleared before updateStatus(1), so the disconnected broadcast carries no
        // socks_port or socks_host extras.
        socksPort = -1;
        updateStatus(1);
        mainHandler.post(new VpnTunnelTask(this, 3));
    }

    public final NotificationCompat.Builder buildForegroundNotification(String title, String text) throws ClassNotFoundException {
        // The activity class is resolved at run time from the package name. If it is absent,
        // ClassNotFoundException reaches the caller, and showForegroundNotification catches and
        // logs it.
        Class<?> mainClass = Class.forName(getPackageName() + ".MainActivity");
        Intent openIntent = new Intent(this, mainClass);
        // On Android 12 and later the PendingIntent must declare mutability, so FLAG_IMMUTABLE is
        // used alone there. Older versions use FLAG_UPDATE_CURRENT.
        int openFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingOpen = PendingIntent.getActivity(this, 0, openIntent, openFlags);
        Intent disconnectIntent = new Intent(this, VpnTunnelService.class);
        disconnectIntent.setAction("ms.f2p.vbox.action.DISCONNECT");
        PendingIntent disconnectAction = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getService(this, 0, disconnectIntent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(this, 0, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelName;
        // The channel name follows the app's UI language code. Unlisted codes get the English
        // text, and ru and uk share one name.
        switch (AppUtils.getUiLanguage(this)) {
            case "ar": channelName = "حالة VPN"; break;
            case "az": channelName = "VPN statusu"; break;
            case "cn": channelName = "VPN 状态"; break;
            case "da": channelName = "VPN-status"; break;
            case "de": channelName = "VPN-Status"; break;
            case "el": channelName = "Κατάσταση VPN"; break;
            case "es": channelName = "Estado de VPN"; break;
            case "fa": channelName = "وضعیت VPN"; break;
            case "fr": channelName = "État du VPN"; break;
            case "ga": channelName = "Stádas VPN"; break;
            case "id": channelName = "Status VPN"; break;
            case "it": channelName = "Stato VPN"; break;
            case "kk": channelName = "VPN күйі"; break;
            case "km": channelName = "ស្ថានភាព VPN"; break;
            case "ko": channelName = "VPN 상태"; break;
            case "ru":
            case "uk": channelName = "Статус VPN"; break;
            case "tr": channelName = "VPN durumu"; break;
            case "uz": channelName = "VPN holati"; break;
            case "vi": channelName = "Trạng thái VPN"; break;
            case "pt-br": channelName = "Status da VPN"; break;
            default: channelName = "VPN status"; break;
        }
        // The channel is created on every build. Creating an existing id again does not raise its
        // importance, but it can rename it, so a language change shows up in system settings.
        NotificationChannel channel = new NotificationChannel(
                "vpn_status_fg_bypass", channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Bypassing Do Not Disturb for a channel is only set from Android Q on.
            channel.setBypassDnd(true);
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
        // Two older channel ids are deleted each time, so only vpn_status_fg_bypass is left for
        // this notification.
        nm.deleteNotificationChannel("vpn_status_fg_quiet");
        nm.deleteNotificationChannel("vpn_status_fg");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vpn_status_fg_bypass");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pendingOpen);
        builder.setShowWhen(true);
        // Together with setWhen in showForegroundNotification, this shows elapsed time since the
        // session's first notification.
        builder.setUsesChronometer(true);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setSilent(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setSmallIcon(R.drawable.ic_notification);
        String actDisconnect;
        // Same language lookup as the channel name. Here es and pt-br share "Desconectar", while
        // ru and uk get different texts.
        switch (AppUtils.getUiLanguage(this)) {
            case "ar": actDisconnect = "قطع الاتصال"; break;
            case "az": actDisconnect = "Bağlantını kəs"; break;
            case "cn": actDisconnect = "断开"; break;
            case "da": actDisconnect = "Afbryd"; break;
            case "de": actDisconnect = "Trennen"; break;
            case "el": actDisconnect = "Αποσύνδεση"; break;
            case "es":
            case "pt-br": actDisconnect = "Desconectar"; break;
            case "fa": actDisconnect = "قطع اتصال"; break;
            case "fr": actDisconnect = "Déconnecter"; break;
            case "ga": actDisconnect = "Dícheangail"; break;
            case "id": actDisconnect = "Putuskan"; break;
            case "it": actDisconnect = "Disconnetti"; break;
            case "kk": actDisconnect = "Ажырату"; break;
            case "km": actDisconnect = "ផ្តាច់"; break;
            case "ko": actDisconnect = "연결 끊기"; break;
            case "ru": actDisconnect = "Отключить"; break;
            case "tr": actDisconnect = "Bağlantıyı kes"; break;
            case "uk": actDisconnect = "Відключити"; break;
            case "uz": actDisconnect = "Uzish"; break;
            case "vi": actDisconnect = "Ngắt kết nối"; break;
            default: actDisconnect = "Disconnect"; break;
        }
        // The action starts this service with the DISCONNECT action, which onStartCommand turns
        // into handleStopCommand.
        builder.addAction(R.drawable.ic_power, actDisconnect, disconnectAction);
        return builder;
    }


    public final void handleStartCommand(String config, int port, String name,
                                         String subtitle) {
        SentryLogcatAdapter.d("VpnTunnelService",
                "handleStartCommand: server=" + name + " port=" + port);
        // A queued retry is removed first, so it cannot run in parallel with this explicit start.
        mainHandler.removeCallbacks(retryTask);
        int st = status;
        // Status 2 or 3 means a session is already in progress, so duplicate start requests are
        // dropped without side effects.
        if (st == 3 || st == 2) {
            SentryLogcatAdapter.w("VpnTunnelService", "Already connected or connecting, ignoring start request.");
            return;
        }
        // Status 2 is broadcast before socksPort is assigned, so the connecting broadcast carries
        // the previous port. After a disconnect that port is -1, so no socks extras are sent.
        updateStatus(2);
        socksPort = port;
        // refreshTrafficNotification passes serverName and serverSubtitle back in this same order,
        // so the title matches the one shown while connecting.
        serverName = name;
        serverSubtitle = subtitle;
        try {
            // Failures here are only logged, and the start continues.
            XrayCoreService.requestStopForeground(this);
        } catch (Exception e) {
            SentryLogcatAdapter.w("VpnTunnelService", "suppressReadyNotification", e);
        }
        try {
            // The notification goes up before the tunnel work, so the service is already in the
            // foreground while the slower steps run. A failure is logged and does not stop the
            // start.
            showForegroundNotification(name, subtitle, AppUtils.getConnectingText(this));
        } catch (Exception e) {
            SentryLogcatAdapter.e("VpnTunnelService", "early startForeground failed", e);
        }
        // The TProxyService is created once and reused on later starts. If construction throws,
        // the error is logged and reported, and the null check below ends the start.
        if (proxyService == null) {
            try {
                proxyService = new TProxyService(this);
            } catch (Throwable t) {
                SentryLogcatAdapter.e("VpnTunnelService", "ensureProxyService failed", t);
                DiagnosticsHelper.captureException("TProxyService / hev-socks5-tunnel init", t);
            }
        }
        TProxyService proxy = proxyService;
        if (proxy == null) {
            SentryLogcatAdapter.e("VpnTunnelService", "establishVpn: TProxyService unavailable");
            // Without a proxy the service returns to status 1 and stops itself. No tunnel or
            // session state exists yet, so nothing else is torn down.
            updateStatus(1);
            stopSelf();
            return;
        }
        if (!proxy.establishVpn()) {
            SentryLogcatAdapter.e("VpnTunnelService", "establishVpn failed");
            // Takes down the connecting notification and lets Xray's own come back.
            handleTunnelDisconnected();
            return;
        }
        try {
            // A null or empty config selects unified mode, where only the local port is used.
            if (config != null && !config.isEmpty()) {
                proxy.connect(config, port);
            } else {
                SentryLogcatAdapter.d("VpnTunnelService", "Unified mode: connect TProxy to port " + port);
                proxy.connectUnified(port);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("VpnTunnelService", "proxyService.connect failed", e);
            // A connect failure goes through the full stop path, which also tears down the VPN
            // just established.
            handleStopCommand();
            return;
        }

        // The status is not set to 3 here. The follow-up is posted to run 500 ms later on the main
        // thread with the same name and subtitle.
        mainHandler.postDelayed(new AppRunnable(this, name, subtitle, 10), 500L);
    }

    /**
     * Synchronized so two stop requests, for example the notification action and onRevoke, cannot
     * interleave the snapshot and the reset.
     */
    public final synchronized void handleStopCommand() {
        SentryLogcatAdapter.d("VpnTunnelService", "handleStopCommand - status: " + TunnelStatus.name(status)
                + ", sessionStartTime: " + sessionStartTime + ", currentServerId: " + serverId);
        mainHandler.removeCallbacks(retryTask);

        if (sessionStartTime > 0) {
            // Every stat is copied into a final local before the fields are reset below. The
            // report thread then sees this session's values even though the reset runs at once.
            final long duration = System.currentTimeMillis() - sessionStartTime;
            final long rxB = rxBytes;
            final long txB = txBytes;
            final long maxRx = maxRxSpeed;
            final long maxTx = maxTxSpeed;
            final String sid = serverId;
            // Integer average with truncation: pingSum 250 over pingCount 3 gives 83, and no
            // samples gives 0.
            final int avgPing = pingCount > 0 ? (int)(pingSum / pingCount) : 0;
            final int minPingVal = minPing == Integer.MAX_VALUE ? 0 : minPing;
            final int maxPingVal = maxPing;
            final boolean smart = smartEnabled;
            SentryLogcatAdapter.d("VpnTunnelService", "Preparing session report - duration: " + duration
                    + "ms, rx: " + rxB + ", tx: " + txB + ", serverId: " + (sid != null ? sid : "NULL")
                    + ", avgPing: " + avgPing + ", minPing: " + minPingVal + ", maxPing: " + maxPingVal);
            if (sid == null || sid.isEmpty()) {
                SentryLogcatAdapter.w("VpnTunnelService", "WARNING: serverId is null or empty when preparing session report!");
            }
            // The report runs on its own thread, so the main-thread teardown does not wait for it.
            new Thread(new SessionReportTask(this, duration, rxB, txB, maxRx, maxTx, sid, avgPing, minPingVal, maxPingVal, smart)).start();
        } else {
            SentryLogcatAdapter.d("VpnTunnelService", "Skipping session report - sessionStartTime is 0 (no stats collected)");
        }
        sessionStartTime = 0L;
        smartEnabled = false;
        serverId = null;
        serverName = null;
        serverSubtitle = null;
        pingSum = 0;
        pingCount = 0;
        minPing = Integer.MAX_VALUE;
        maxPing = 0;

        // Status 1 is broadcast while socksPort is still set, and the locks are released here.
        // handleTunnelDisconnected later clears the port and broadcasts status 1 again, this time
        // without socks extras.
        updateStatus(1);

        try {
            stopForeground(true);
        } catch (Exception e) {
            SentryLogcatAdapter.w("VpnTunnelService", "stopForeground before tunnel teardown", e);
        }
        DiagnosticsHelper.addBreadcrumbIfEnabled("vpn_stop: tproxy_then_tun_then_xray_bg", "vpn", SentryLevel.INFO);
        TProxyService proxy = proxyService;
        if (proxy != null) {
            // The native tproxy is stopped before the VPN interface is torn down, matching the
            // order named in the breadcrumb.
            proxy.stopTProxyNative();
            proxy.tearDownVpn();
        }
        // The VpnTunnelTask with code 1 runs on a new thread, not the main handler.
        new Thread(new VpnTunnelTask(this, 1)).start();
        handleTunnelDisconnected();
    }

    public final void refreshTrafficNotification() {
        // Traffic text is shown only while connected. In the connecting state the notification
        // keeps the connecting text.
        if (status != 3) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Throttles to one refresh per 2800 ms of elapsedRealtime, which wall-clock changes do not
        // affect. With a last refresh at 10000, a call at 12000 is skipped and one at 12800 runs.
        if (lastNotifyTime != 0L && now - lastNotifyTime < 2800L) {
            return;
        }
        lastNotifyTime = now;
        try {
            showForegroundNotification(serverName, serverSubtitle, trafficSummary());
        } catch (Exception e) {
            SentryLogcatAdapter.w("VpnTunnelService", "refreshForegroundNotificationTrafficIfConnected", e);
        }
    }

    /**
     * Each lock is released in its own try, so a failure on one does not keep the other held. Both
     * locks are not reference counted, so one release frees them however many times they were
     * acquired, and the objects are kept for reuse.
     */
    public final void releaseLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                SentryLogcatAdapter.d("VpnTunnelService", "WifiLock released");
            }
        } catch (Exception e) {
            SentryLogcatAdapter.w("VpnTunnelService", "release wifi lock", e);
        }
        try {
            if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
                SentryLogcatAdapter.d("VpnTunnelService", "PARTIAL_WAKE_LOCK released");
            }
        } catch (Exception e) {
            SentryLogcatAdapter.w("VpnTunnelService", "release cpu wake lock", e);
        }
    }


    public final void scheduleRetry() {
        // The check uses the static statusCode, not status, and retries only from status 1 and
        // only while no stop has been requested.
        int s = TunnelStatus.fromCode(statusCode);
        if (s != 1) {
            return;
        }
        if (XrayCoreService.sStopRequested) {
            return;
        }
        // Removing before posting collapses repeated calls into one retry, 220 ms after the last
        // call.
        mainHandler.removeCallbacks(retryTask);
        mainHandler.postDelayed(retryTask, 220L);
    }

    public final void showForegroundNotification(String name, String subtitle, String trafficText) {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                // Notification id 2 is cancelled before this one is posted, and failures there are
                // ignored.
                nm.cancel(2);
            }
        } catch (Exception ignored) {
        }
        try {
            // A blank or null name falls back to the app name, and a blank subtitle is left out.
            String title = name != null && !name.trim().isEmpty()
                    ? name.trim()
                    : getString(R.string.app_name);
            if (subtitle != null && !subtitle.trim().isEmpty()) {
                // The subtitle is placed before the name with two spaces, e.g. " X " and "
                // de-1 " give "X  de-1". An empty name falls back to the app name.
                title = subtitle.trim() + "  " + title;
            }
            String sub = trafficText != null ? trafficText : "";
            // The first call builds the notification and pins its when time. Later calls change
            // only the title and text, so the chronometer keeps counting from the session start.
            if (notificationBuilder == null) {
                notificationBuilder = buildForegroundNotification(title, sub);
                notificationBuilder.setWhen(System.currentTimeMillis());
            } else {
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(sub);
            }
            Notification n = notificationBuilder.build();
            // On Android 14 and later, foreground start goes through ForegroundNotifier. Older
            // versions call startForeground with id 1 directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundNotifier.startForeground(this, n);
            } else {
                startForeground(1, n);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("VpnTunnelService", "Error starting foreground service", e);
        }
    }

    public final void updateStatus(int newStatus) {
        // The old and new status are logged before the field changes.
        SentryLogcatAdapter.d("VpnTunnelService", "updateStatus: " + TunnelStatus.name(status) + " -> "
                + TunnelStatus.name(newStatus));
        SentryLogcatAdapter.i("VPNBOX_PIPE", "tunnel " + TunnelStatus.name(status) + " -> "
                + TunnelStatus.name(newStatus) + " socks=" + socksPort + " serverId=" + (serverId != null ? serverId : "-"));
        status = newStatus;
        statusCode = TunnelStatus.code(newStatus);
        Intent intent = new Intent("onStatusChange");
        // setPackage and the package category keep the status broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.addCategory(getPackageName());
        intent.putExtra("status", TunnelStatus.code(newStatus));
        intent.putExtra("status_key", TunnelStatus.name(newStatus));
        int sp = socksPort;
        if (sp > 0) {
            intent.putExtra("socks_port", sp);
            intent.putExtra("socks_host", "127.0.0.1");
        }
        try {
            sendBroadcast(intent);
        } catch (RuntimeException e) {
            SentryLogcatAdapter.w("VpnTunnelService", "sendBroadcast VPN status failed", e);
        }
        if (newStatus == 3) {
            // Set only on the first status 3, so repeated connected updates keep the original
            // time.
            if (connectedSince == null) {
                connectedSince = new Date();
            }
            try {
                if (cpuWakeLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        cpuWakeLock = pm.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK, "VPNBOX:VpnTunnel");
                        // The lock is not reference counted, and the isHeld check below avoids a
                        // second acquire. A single release in releaseLocks is then enough.
                        cpuWakeLock.setReferenceCounted(false);
                    }
                }
                if (cpuWakeLock != null && !cpuWakeLock.isHeld()) {
                    cpuWakeLock.acquire();
                    SentryLogcatAdapter.d("VpnTunnelService", "PARTIAL_WAKE_LOCK acquired for VPN session");
                }
            } catch (Exception e) {
                SentryLogcatAdapter.w("VpnTunnelService", "acquire cpu wake lock", e);
            }
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network active = cm.getActiveNetwork();
                    if (active != null) {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                        // The Wi-Fi lock is taken only if Wi-Fi is the active transport at the
                        // moment of connecting. A later switch to Wi-Fi does not take it.
                        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            WifiManager wifi = (WifiManager) getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                            if (wifi != null) {
                                if (wifiLock == null) {
                                    // The low-latency mode is available from Android Q on. Older
                                    // versions use the high-performance mode.
                                    int lockMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                                    wifiLock = wifi.createWifiLock(lockMode, "VPNBOX:VpnTunnelWifi");
                                    wifiLock.setReferenceCounted(false);
                                }
                                if (!wifiLock.isHeld()) {
                                    wifiLock.acquire();
                                    SentryLogcatAdapter.d("VpnTunnelService",
                                            "WifiLock acquired (Wi-Fi active, reduce sleep with screen off)");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                SentryLogcatAdapter.w("VpnTunnelService", "wifi lock", e);
            }
            SentryLogcatAdapter.d("VpnEventLog", "VPN connected port=" + socksPort
                    + (serverId != null ? " server=" + serverId : ""));
        } else if (newStatus == 1) {
            // Clearing the throttle makes the first traffic refresh of the next session run at
            // once.
            lastNotifyTime = 0L;
            releaseLocks();
            connectedSince = null;
            SentryLogcatAdapter.d("VpnEventLog", "VPN disconnected");
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // A bind with VpnService's SERVICE_INTERFACE action goes to the platform binder. Any other
        // bind gets localBinder for in-app clients.
        if (action != null && action.equals(VpnTunnelService.SERVICE_INTERFACE)) {
            return super.onBind(intent);
        }
        return localBinder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // UnifiedXrayManager gets the application context and a callback to this service through
        // static fields. onDestroy clears the callback.
        UnifiedXrayManager.appContext = getApplicationContext();
        UnifiedXrayManager.vpnServiceRef = new ContextCallback(13, this);
        // Broadcasts the initial disconnected state as soon as the service exists.
        updateStatus(1);
        SharedPreferences sp = getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        // The listener is kept in a field so onDestroy can unregister the same instance.
        sp.registerOnSharedPreferenceChangeListener(prefsListener = new PrefsChangeListener(1, this));
    }

    @Override
    public final void onDestroy() {
        SentryLogcatAdapter.d("VpnTunnelService", "onDestroy");
        UnifiedXrayManager.vpnServiceRef = null;
        // shutdownNow also interrupts any task the executor is running.
        executor.shutdownNow();
        releaseLocks();
        if (prefsListener != null) {
            SharedPreferences sp = getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
            sp.unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefsListener = null;
        }
        // Runs the disconnect cleanup, broadcasting status 1 and asking XrayCoreService to sync,
        // before the platform destroys the service.
        handleTunnelDisconnected();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        SentryLogcatAdapter.d("VpnTunnelService", "onRevoke");
        handleStopCommand();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // This is the notification's disconnect action. A null intent, which a restart can
        // deliver, falls through to the checks below.
        if (intent != null && "ms.f2p.vbox.action.DISCONNECT".equals(intent.getAction())) {
            handleStopCommand();
            return Service.START_NOT_STICKY;
        }
        // A connected session ignores other start intents. Any other state, including 2, is
        // reported as 1 again.
        if (status == 3) {
            return Service.START_NOT_STICKY;
        }
        updateStatus(1);
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }
}
