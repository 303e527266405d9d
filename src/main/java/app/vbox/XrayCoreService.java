/*
 * Runs a started service that shows a localised ongoing notification while xray runs and the
 * tunnel is not busy, and removes it and stops otherwise. Callers reach it through
 * requestNotificationSync, which sends a sync action, or through requestStopForeground, which sets
 * the shared sStopRequested flag under sLock and sends the stop action. onStartCommand routes by
 * action. Stop, quit and the idle alarm detach the foreground and stop the service; connect hands
 * off to requestStopForeground and VpnTunnelController. A sync re-checks the stop flag, tunnel
 * status and xray state, then posts the notification in the foreground and reschedules the idle
 * alarm. The alarm and the Connect and Quit buttons send their own actions back to this same
 * service.
 */
package app.vbox;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import foreground.ForegroundNotifier;
import util.AppUtils;
import androidx.core.app.NotificationCompat;
import status.TunnelStatus;
import tunnel.VpnTunnelController;

/**
 * Service that shows the "You're connected to the network" notification
 * with Connect and Quit actions while xray is running and the tunnel is
 * not up, and schedules an idle auto-stop alarm.
 *
 * Channel: {@code xray_core_network_ready}, IMPORTANCE_DEFAULT, no sound,
 * no vibration, no badge.
 */
public class XrayCoreService extends Service {

    /**
     * On releases before Android 14 the same id is used by startForeground and by the direct
     * cancels in requestStopForeground and the quit path, so they all address the one
     * notification.
     */
    private static final int NOTIF_ID = 2;
    /**
     * Must match the channel created in onCreate, because the builder posts onto this id.
     */
    private static final String CHANNEL_ID = "xray_core_network_ready";

    // Cross-service stop request: once set, every later sync tears the
    // foreground notification down instead of showing it.
    public static final Object sLock = new Object();
    /**
     * Written under sLock in requestStopForeground and read under it in the sync path. volatile
     * keeps the write visible to other threads.
     */
    public static volatile boolean sStopRequested;

    /** Internal action we send to ourselves to drop the foreground marker
     *  and stop the service. */
    private static final String ACTION_STOP_FG_ONLY =
            "ms.f2p.vbox.XrayCore.STOP_FG_ONLY";
    /** "Connect" tapped in the notification: reconnects with the
     *  last-used configuration via VpnTunnelController. */
    private static final String ACTION_CONNECT_LAST =
            "ms.f2p.vbox.XrayCore.CONNECT_LAST";
    /** "Quit" tapped in the notification. */
    private static final String ACTION_QUIT = "ms.f2p.vbox.XrayCore.QUIT_APP";
    /** Fired by the idle alarm 10 minutes after the last sync; handled like Quit. */
    private static final String ACTION_IDLE_AUTOSTOP = "ms.f2p.vbox.XrayCore.IDLE_AUTOSTOP";

    /**
     * The start goes through the application context, so a caller's short-lived context is not
     * held. A refused startService, for example while the app is in the background on newer
     * Android, is logged and dropped. No notification is posted in that case.
     */
    public static void requestNotificationSync(Context ctx) {
        Intent sync = new Intent(ctx.getApplicationContext(), XrayCoreService.class)
                .setAction("ms.f2p.vbox.XrayCore.SYNC_STATE");
        try {
            ctx.getApplicationContext().startService(sync);
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.w("XrayCoreService", "requestNotificationSync", e);
        }
    }

    /**
     * Force-drop the foreground notification and mark the service as
     * stop-requested.
     */
    public static void requestStopForeground(Context ctx) {
        // The flag is set before the stop intent is sent. A sync handled in between therefore
        // already sees it and tears down instead of reposting.
        synchronized (sLock) { sStopRequested = true; }
        // Cancel the notification eagerly, before the service handles the stop action.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // This cancel takes effect at once when the service is not in the foreground. If it is,
        // the detach in the stop handler removes the notification.
        if (nm != null) nm.cancel(NOTIF_ID);
        Intent drop = new Intent(ctx.getApplicationContext(), XrayCoreService.class)
                .setAction(ACTION_STOP_FG_ONLY);
        // Unlike requestNotificationSync, this start has no catch, so a failure reaches the
        // caller. The widget and the connect handler each wrap their calls.
        ctx.getApplicationContext().startService(drop);
    }

    /** Builds the localised notification with the Connect and Quit actions. */
    public final Notification buildNotification() {
        // Tapping the notification opens the app.
        Intent openIntent = new Intent(this, MainActivity.class);
        // Android 12 and later require an explicit mutability flag on each PendingIntent, so
        // FLAG_IMMUTABLE is used there. Older releases fall back to FLAG_UPDATE_CURRENT.
        PendingIntent openPi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(this, 1, openIntent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(this, 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // "Connect" pill → reconnect with the last-used configuration.
        Intent connectIntent = new Intent(this, XrayCoreService.class)
                .setAction(ACTION_CONNECT_LAST);
        // Request codes 1, 2 and 3 differ for the open, Connect and Quit PendingIntents, so the
        // system keeps them apart.
        PendingIntent connectPi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getService(this, 2, connectIntent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(this, 2, connectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // "Quit" pill → stop xray and close the app.
        Intent quitIntent = new Intent(this, XrayCoreService.class).setAction(ACTION_QUIT);
        // On Android 12 and later, only the Quit intent combines FLAG_UPDATE_CURRENT with
        // FLAG_IMMUTABLE. The other two use FLAG_IMMUTABLE alone.
        PendingIntent quitPi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getService(this, 3, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(this, 3, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title;
        // getUiLanguage returns the app's own codes, such as "cn" and "pt-br". An unlisted code
        // falls back to English. A language missing from one of the four switches gets English for
        // that piece only.
        switch (AppUtils.getUiLanguage(this)) {
            case "ar":
                title = "\u0645\u062a\u0635\u0644 \u0628\u0627\u0644\u0634\u0628\u0643\u0629";
                break;
            case "az":
                title = "\u015e\u0259b\u0259k\u0259y\u0259 qo\u015fuldunuz";
                break;
            case "cn":
                title = "\u5df2\u8fde\u63a5\u5230\u7f51\u7edc";
                break;
            case "da":
                title = "Forbundet til netv\u00e6rket";
                break;
            case "de":
                title = "Mit dem Netzwerk verbunden";
                break;
            case "el":
                title = "\u03a3\u03c5\u03bd\u03b4\u03b5\u03b8\u03ae\u03ba\u03b1\u03c4\u03b5 \u03c3\u03c4\u03bf \u03b4\u03af\u03ba\u03c4\u03c5\u03bf";
                break;
            case "es":
                title = "Conectado a la red";
                break;
            case "fa":
                title = "\u0628\u0647 \u0634\u0628\u06a9\u0647 \u0645\u062a\u0635\u0644 \u0634\u062f\u06cc\u062f";
                break;
            case "fr":
                title = "Connect\u00e9 au r\u00e9seau";
                break;
            case "ga":
                title = "Nasctha leis an l\u00edonra";
                break;
            case "id":
                title = "Terhubung ke jaringan";
                break;
            case "it":
                title = "Connesso alla rete";
                break;
            case "kk":
                title = "\u0416\u0435\u043b\u0456\u0433\u0435 \u049b\u043e\u0441\u044b\u043b\u0434\u044b\u04a3\u044b\u0437";
                break;
            case "km":
                title = "\u1794\u17b6\u1793\u1797\u17d2\u1787\u17b6\u1794\u17cb\u1791\u17c5\u1794\u178e\u17d2\u178f\u17b6\u1789";
                break;
            case "ko":
                title = "\ub124\ud2b8\uc6cc\ud06c\uc5d0 \uc5f0\uacb0\ub418\uc5c8\uc2b5\ub2c8\ub2e4";
                break;
            case "ru":
                title = "\u0412\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u044b \u043a \u0441\u0435\u0442\u0438";
                break;
            case "tr":
                title = "A\u011fa ba\u011fland\u0131n\u0131z";
                break;
            case "uk":
                title = "\u0412\u0438 \u043f\u0456\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0456 \u0434\u043e \u043c\u0435\u0440\u0435\u0436\u0456";
                break;
            case "uz":
                title = "Tarmoqqa ulandingiz";
                break;
            case "vi":
                title = "\u0110\u00e3 k\u1ebft n\u1ed1i v\u1edbi m\u1ea1ng";
                break;
            case "pt-br":
                title = "Conectado \u00e0 rede";
                break;
            default:
                title = "You're connected to the network";
                break;
        }

        String text;
        // Covers the same codes as the title switch. getUiLanguage is called again for each of the
        // four switches rather than read once.
        switch (AppUtils.getUiLanguage(this)) {
            case "ar":
                text = "\u0641\u0639\u0651\u0644 VPN \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642";
                break;
            case "az":
                text = "T\u0259tbiqd\u0259 VPN-\u0259 qo\u015fulun";
                break;
            case "cn":
                text = "\u5728\u5e94\u7528\u4e2d\u8fde\u63a5 VPN";
                break;
            case "da":
                text = "Forbind VPN i appen";
                break;
            case "de":
                text = "VPN in der App verbinden";
                break;
            case "el":
                text = "\u03a3\u03c5\u03bd\u03b4\u03ad\u03c3\u03c4\u03b5 \u03c4\u03bf VPN \u03c3\u03c4\u03b7\u03bd \u03b5\u03c6\u03b1\u03c1\u03bc\u03bf\u03b3\u03ae";
                break;
            case "es":
                text = "Conecta la VPN en la app";
                break;
            case "fa":
                text = "VPN \u0631\u0627 \u062f\u0631 \u0628\u0631\u0646\u0627\u0645\u0647 \u0648\u0635\u0644 \u06a9\u0646\u06cc\u062f";
                break;
            case "fr":
                text = "Connectez le VPN dans l\u2019application";
                break;
            case "ga":
                text = "Ceangail VPN san aip";
                break;
            case "id":
                text = "Hubungkan VPN di aplikasi";
                break;
            case "it":
                text = "Connetti la VPN nell'app";
                break;
            case "kk":
                text = "\u049a\u043e\u043b\u0434\u0430\u043d\u0431\u0430\u0434\u0430 VPN-\u0433\u0435 \u049b\u043e\u0441\u044b\u043b\u044b\u04a3\u044b\u0437";
                break;
            case "km":
                text = "\u1797\u17d2\u1787\u17b6\u1794\u17cb VPN \u1780\u17d2\u1793\u17bb\u1784\u1780\u1798\u17d2\u1798\u179c\u17b7\u1792\u17b8";
                break;
            case "ko":
                text = "\uc571\uc5d0\uc11c VPN\uc744 \uc5f0\uacb0\ud558\uc138\uc694";
                break;
            case "ru":
                text = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 VPN \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438";
                break;
            case "tr":
                text = "Uygulamada VPN\u2019e ba\u011flan\u0131n";
                break;
            case "uk":
                text = "\u041f\u0456\u0434\u043a\u043b\u044e\u0447\u0456\u0442\u044c VPN \u0443 \u0437\u0430\u0441\u0442\u043e\u0441\u0443\u043d\u043a\u0443";
                break;
            case "uz":
                text = "Ilovada VPN ulanish";
                break;
            case "vi":
                text = "K\u1ebft n\u1ed1i VPN trong \u1ee9ng d\u1ee5ng";
                break;
            case "pt-br":
                text = "Conecte a VPN no app";
                break;
            default:
                text = "Tap Connect in the app";
                break;
        }

        // Posts onto the channel created in onCreate. The notification only shows when
        // startForeground or ForegroundNotifier posts it during a sync.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // Title and text are both length-limited by the builder before display.
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(openPi);

        // ar and fa share one Connect label, and so do es and pt-br. Each other listed code has
        // its own label, and unlisted codes fall back to English.
        String connectLabel;
        switch (AppUtils.getUiLanguage(this)) {
            case "ar":
            case "fa":
                connectLabel = "\u0627\u062a\u0635\u0627\u0644";
                break;
            case "az":
                connectLabel = "Qo\u015ful";
                break;
            case "cn":
                connectLabel = "\u8fde\u63a5";
                break;
            case "da":
                connectLabel = "Forbind";
                break;
            case "de":
                connectLabel = "Verbinden";
                break;
            case "el":
                connectLabel = "\u03a3\u03cd\u03bd\u03b4\u03b5\u03c3\u03b7";
                break;
            case "es":
            case "pt-br":
                connectLabel = "Conectar";
                break;
            case "fr":
                connectLabel = "Connecter";
                break;
            case "ga":
                connectLabel = "Ceangail";
                break;
            case "id":
                connectLabel = "Hubungkan";
                break;
            case "it":
                connectLabel = "Connetti";
                break;
            case "kk":
                connectLabel = "\u049a\u043e\u0441\u0443";
                break;
            case "km":
                connectLabel = "\u1797\u17d2\u1787\u17b6\u1794\u17cb";
                break;
            case "ko":
                connectLabel = "\uc5f0\uacb0";
                break;
            case "ru":
                connectLabel = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c";
                break;
            case "tr":
                connectLabel = "Ba\u011flan";
                break;
            case "uk":
                connectLabel = "\u041f\u0456\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0438";
                break;
            case "uz":
                connectLabel = "Ulanish";
                break;
            case "vi":
                connectLabel = "K\u1ebft n\u1ed1i";
                break;
            default:
                connectLabel = "Connect";
                break;
        }
        // Actions appear in the order added, so Connect comes before Quit.
        builder.addAction(R.drawable.ic_lock_closed, connectLabel, connectPi);

        // ar and fa share one Quit label here, but es and pt-br each get their own, unlike the
        // Connect labels.
        String quitLabel;
        switch (AppUtils.getUiLanguage(this)) {
            case "ar":
            case "fa":
                quitLabel = "\u062e\u0631\u0648\u062c";
                break;
            case "az":
                quitLabel = "\u00c7\u0131x\u0131\u015f";
                break;
            case "cn":
                quitLabel = "\u9000\u51fa";
                break;
            case "da":
                quitLabel = "Afslut";
                break;
            case "de":
                quitLabel = "Beenden";
                break;
            case "el":
                quitLabel = "\u0388\u03be\u03bf\u03b4\u03bf\u03c2";
                break;
            case "es":
                quitLabel = "Salir";
                break;
            case "fr":
                quitLabel = "Quitter";
                break;
            case "ga":
                quitLabel = "Scoir";
                break;
            case "id":
                quitLabel = "Keluar";
                break;
            case "it":
                quitLabel = "Esci";
                break;
            case "kk":
                quitLabel = "\u0428\u044b\u0493\u0443";
                break;
            case "km":
                quitLabel = "\u1785\u17b6\u1780\u1785\u17c1\u1789";
                break;
            case "ko":
                quitLabel = "\uc885\ub8cc";
                break;
            case "ru":
                quitLabel = "\u0412\u044b\u0439\u0442\u0438";
                break;
            case "tr":
                quitLabel = "\u00c7\u0131k\u0131\u015f";
                break;
            case "uk":
                quitLabel = "\u0412\u0438\u0439\u0442\u0438";
                break;
            case "uz":
                quitLabel = "Chiqish";
                break;
            case "vi":
                quitLabel = "Tho\u00e1t";
                break;
            case "pt-br":
                quitLabel = "Sair";
                break;
            default:
                quitLabel = "Quit";
                break;
        }
        builder.addAction(R.drawable.ic_power, quitLabel, quitPi);

        // Ongoing, silent, default priority, service category.
        builder.setOngoing(true);
        // Silent posting keeps each repost during a sync from alerting, on top of the channel's
        // own lack of sound and vibration.
        builder.setSilent(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // build() returns a new Notification each call. Nothing is cached between syncs, so a
        // language change shows on the next sync.
        return builder.build();
    }

    /**
     * Finds the alarm by rebuilding the PendingIntent that scheduleIdleAutoStopAlarm registers:
     * same service, same action and request code 99. It returns quietly when AlarmManager is
     * missing, no alarm is scheduled, or the lookup throws.
     */
    private void cancelIdleAutoStopAlarm() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent autoStopIntent = new Intent(this, XrayCoreService.class).setAction(ACTION_IDLE_AUTOSTOP);
            // FLAG_NO_CREATE: only look up an already scheduled alarm.
            int flags = PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
            // With FLAG_NO_CREATE, getService returns null instead of creating one when no match
            // exists. The null check then skips the cancel.
            PendingIntent autoStopPi = PendingIntent.getService(this, 99, autoStopIntent, flags);
            if (autoStopPi != null) am.cancel(autoStopPi);
        } catch (Exception ignored) {}
    }

    // AlarmManager scheduler for the 10-minute idle auto-stop.
    public final void scheduleIdleAutoStopAlarm() {
        // Any failure here is logged, and the service carries on without an idle alarm.
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent autoStopIntent = new Intent(this, XrayCoreService.class).setAction(ACTION_IDLE_AUTOSTOP);
            // FLAG_UPDATE_CURRENT reuses the request-code-99 PendingIntent, so set replaces any
            // earlier alarm instead of adding a second one. Repeated syncs therefore push the
            // deadline forward.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent autoStopPi = PendingIntent.getService(this, 99, autoStopIntent, flags);
            // 10 * 60 * 1000 = 600000 ms, and the L suffix keeps the product a long.
            // ELAPSED_REALTIME counts deep sleep but does not wake the device, so a due alarm is
            // delivered at the next wake.
            long delayMs = 10 * 60 * 1000L;
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, autoStopPi);
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.w("XrayCoreService", "scheduleIdleAutoStopAlarm", e);
        }
    }

    /** Drop the foreground marker and the notification with it. */
    public final void detachForeground() {
        try {
            // The system ignores an app's cancel of a foreground service's notification, so the
            // notification is removed here, as the service leaves the foreground.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            // Failures are logged at debug level and swallowed, so the steps after a detach still
            // run.
            io.sentry.android.core.SentryLogcatAdapter.d("XrayCoreService", "stopForeground detach", e);
        }
    }

    /**
     * Returning null refuses binding. The shown callers only reach this service through
     * startService intents.
     */
    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        // The channel is created on every service creation. Calling createNotificationChannel with
        // an existing id updates the name, but the system keeps the importance and sound settings
        // the user may have changed.
        super.onCreate();
        // Channel name follows the app's UI language.
        String title;
        // For some codes, such as cn, fa, ga, ko, ru, uk and vi, the channel name differs from the
        // title in buildNotification. The English default is also shorter.
        switch (AppUtils.getUiLanguage(this)) {
            case "ar":
                title = "\u0645\u062a\u0635\u0644 \u0628\u0627\u0644\u0634\u0628\u0643\u0629";
                break;
            case "az":
                title = "\u015e\u0259b\u0259k\u0259y\u0259 qo\u015fuldunuz";
                break;
            case "cn":
                title = "\u7f51\u7edc\u5c31\u7eea";
                break;
            case "da":
                title = "Forbundet til netv\u00e6rket";
                break;
            case "de":
                title = "Mit dem Netzwerk verbunden";
                break;
            case "el":
                title = "\u03a3\u03c5\u03bd\u03b4\u03b5\u03b8\u03ae\u03ba\u03b1\u03c4\u03b5 \u03c3\u03c4\u03bf \u03b4\u03af\u03ba\u03c4\u03c5\u03bf";
                break;
            case "es":
                title = "Conectado a la red";
                break;
            case "fa":
                title = "\u0634\u0628\u06a9\u0647 \u0622\u0645\u0627\u062f\u0647";
                break;
            case "fr":
                title = "Connect\u00e9 au r\u00e9seau";
                break;
            case "ga":
                title = "L\u00edonra r\u00e9idh";
                break;
            case "id":
                title = "Terhubung ke jaringan";
                break;
            case "it":
                title = "Connesso alla rete";
                break;
            case "kk":
                title = "\u0416\u0435\u043b\u0456\u0433\u0435 \u049b\u043e\u0441\u044b\u043b\u0434\u044b\u04a3\u044b\u0437";
                break;
            case "km":
                title = "\u1794\u17b6\u1793\u1797\u17d2\u1787\u17b6\u1794\u17cb\u1791\u17c5\u1794\u178e\u17d2\u178f\u17b6\u1789";
                break;
            case "ko":
                title = "\ub124\ud2b8\uc6cc\ud06c \uc900\ube44\ub428";
                break;
            case "ru":
                title = "\u0421\u0435\u0442\u044c \u0433\u043e\u0442\u043e\u0432\u0430";
                break;
            case "tr":
                title = "A\u011fa ba\u011fland\u0131n\u0131z";
                break;
            case "uk":
                title = "\u041c\u0435\u0440\u0435\u0436\u0430 \u0433\u043e\u0442\u043e\u0432\u0430";
                break;
            case "uz":
                title = "Tarmoqqa ulandingiz";
                break;
            case "vi":
                title = "M\u1ea1ng s\u1eb5n s\u00e0ng";
                break;
            case "pt-br":
                title = "Conectado \u00e0 rede";
                break;
            default:
                title = "Network ready";
                break;
        }
        // IMPORTANCE_DEFAULT normally plays a sound. Clearing the sound and vibration below keeps
        // the channel quiet while it stays visible.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                title,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        NotificationManager nm = getSystemService(NotificationManager.class);
        // A null NotificationManager skips channel creation, and a later post onto the missing
        // channel is not shown.
        if (nm != null) nm.createNotificationChannel(channel);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action. That reaches the sync path below, the same as a
        // start without an action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP_FG_ONLY.equals(action)) {
            // A connect follows: the idle stop must not end its Xray.
            cancelIdleAutoStopAlarm();
            detachForeground();
            try { stopSelf(); } catch (Exception ignored) {}
            // Every path returns START_NOT_STICKY, so the system does not recreate the service
            // after killing it. The next sync request starts it again.
            return START_NOT_STICKY;
        }
        if (ACTION_CONNECT_LAST.equals(action)) {
            // Drop the notification, then reconnect with the last-used configuration.
            try { requestStopForeground(this); } catch (Throwable ignored) {}
            // requestStopForeground has already cancelled the notification and queued the stop
            // action to this service. The foreground detach happens when that queued action is
            // handled, after startLast has been called. startLast runs even if the request throws.
            VpnTunnelController.startLast(this);
            return START_NOT_STICKY;
        }
        // Quit and the idle alarm share one path. Each step is guarded separately so a failure
        // cannot skip the later steps. The alarm is cancelled first so it cannot fire a second
        // quit. The cancel below takes the notification away when the service is not in the
        // foreground; the detach that follows removes it otherwise.
        if (ACTION_QUIT.equals(action) || ACTION_IDLE_AUTOSTOP.equals(action)) {
            // 1) Cancel the idle alarm
            try { cancelIdleAutoStopAlarm(); } catch (Exception ignored) {}
            // 2) Remove the notification
            try {
                NotificationManager nmQuit = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                if (nmQuit != null) nmQuit.cancel(NOTIF_ID);
            } catch (Exception ignored) {}
            // 3) Drop foreground marker
            try { detachForeground(); } catch (Exception ignored) {}
            // 4) Stop xray
            try { 
                // Failures here are logged rather than ignored, and the close step still runs.
                UnifiedXrayManager.getInstance().stopXray(); 
            } catch (Exception e) { 
                io.sentry.android.core.SentryLogcatAdapter.w("XrayCoreService", "performQuit stopUnifiedXray", e);
            }
            // 5) Close the main activity
            try {
                // CLEAR_TOP with SINGLE_TOP hands the close action to an existing MainActivity at
                // the top through onNewIntent instead of creating a new one. NEW_TASK is required
                // to start an activity from a service.
                Intent closeBox = new Intent(this, MainActivity.class)
                        .setAction("ms.f2p.vbox.action.CLOSE_BOX")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(closeBox);
            } catch (Exception e) {
                io.sentry.android.core.SentryLogcatAdapter.w("XrayCoreService", "performQuit close MainActivity", e);
            }
            // stopSelf comes last, so every step above runs within this one command before the
            // service ends.
            try { stopSelf(); } catch (Exception ignored) {}
            return START_NOT_STICKY;
        }
        // Only a state sync or a start without action refreshes the notification.
        if (!"ms.f2p.vbox.XrayCore.SYNC_STATE".equals(action) && action != null) {
            // Any other action is ignored, and the service neither stops nor changes its
            // notification.
            return START_NOT_STICKY;
        }
        // The whole sync holds sLock. A requestStopForeground on another thread either sets the
        // flag before this check or waits until the notification has been posted.
        synchronized (sLock) {
            if (sStopRequested) {
                // Pending tear-down — honour it, no notification work.
                cancelIdleAutoStopAlarm();
                detachForeground();
                try { stopSelf(); } catch (Exception ignored) {}
                return START_NOT_STICKY;
            }
            // While the tunnel is in states 2-5 this notification is not shown.
            int status = TunnelStatus.fromCode(VpnTunnelService.statusCode);
            // For example, status 3 gives up the notification here. Status 1, or any code outside
            // 2 to 5, goes on to the xray check.
            boolean tunnelBusy = (status == 2 || status == 3 || status == 4 || status == 5);
            if (tunnelBusy) {
                cancelIdleAutoStopAlarm();
                detachForeground();
                try { stopSelf(); } catch (Exception ignored) {}
                return START_NOT_STICKY;
            }
            // Nothing to show while xray isn't running.
            if (!UnifiedXrayManager.getInstance().running) {
                // The alarm is cancelled as well, so an old alarm cannot fire a quit after xray
                // has stopped by other means.
                cancelIdleAutoStopAlarm();
                detachForeground();
                try { stopSelf(); } catch (Exception ignored) {}
                return START_NOT_STICKY;
            }
            try {
                Notification notification = buildNotification();
                // On Android 14 and later, ForegroundNotifier posts the foreground notification.
                // Earlier releases call startForeground with NOTIF_ID directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ForegroundNotifier.startForeground(this, notification);
                } else {
                    startForeground(NOTIF_ID, notification);
                }

                // Schedule the idle-10-min auto-stop alarm after every sync.
                scheduleIdleAutoStopAlarm();
            } catch (Exception e) {
                // The alarm is scheduled after the foreground call in the same try, so a failed
                // post is logged and leaves no alarm scheduled.
                io.sentry.android.core.SentryLogcatAdapter.e("XrayCoreService", "startForeground ready", e);
            }
        }
        // Reached after a successful or failed post. The service stays started until a later
        // command stops it, or until the idle alarm fires.
        return START_NOT_STICKY;
    }

}
