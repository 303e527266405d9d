/*
 * Runs one file download at a time as a foreground service. It shows a progress notification with
 * a cancel action, and it has public helpers that broadcast progress, post a completion
 * notification and launch the package installer. A start intent carrying a url builds the first
 * notification, moves the service to the foreground and hands the request to a DownloadTask on a
 * new thread, which receives this service as its first argument. A cancel intent from the
 * notification's own button sets a shared volatile flag, interrupts that thread and stops the
 * service. Every user-visible string comes from a switch on the normalized UI language, with an
 * English default.
 */
package app.vbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Locale;

import foreground.ForegroundNotifier;
import util.AppUtils;

public class DownloadService extends Service {
    public static final int NONE = 0;
    private static final String CHANNEL_ID = "download_channel";
    /**
     * Id used by the pre-Q startForeground call and by every updateProgressNotification post, so
     * updates replace that notification instead of stacking. The completion notification uses 1338
     * and stays separate.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * Action of the local broadcasts sent by broadcastProgress; a receiver must register for this
     * exact string with LocalBroadcastManager.
     */
    private static final String ACTION_DOWNLOAD_PROGRESS = "ms.f2p.vbox.DOWNLOAD_PROGRESS";
    /**
     * onStartCommand treats this action as a cancel request, and buildProgressNotification
     * attaches it to the notification's cancel button.
     */
    private static final String ACTION_CANCEL = "ms.f2p.vbox.CANCEL_DOWNLOAD";
    /**
     * Extra keys under which broadcastProgress stores its five values; receivers must read them
     * with these same names.
     */
    private static final String EXTRA_PROGRESS = "progress";
    private static final String EXTRA_LOADED = "loaded";
    private static final String EXTRA_TOTAL = "total";
    private static final String EXTRA_SPEED = "speed";
    private static final String EXTRA_STATUS = "status";
    /**
     * Holds the current download thread. onStartCommand starts a new one only when this is null or
     * no longer alive, and the cancel path interrupts it.
     */
    public Thread downloadThread;
    /**
     * Volatile, so the true written by the cancel path on the main thread is visible to the
     * download thread without locking.
     */
    public volatile boolean cancelled = false;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Registers two channels: a low-importance one for the ongoing progress notification and a
        // high-importance one for the completion alert. The second id must match the one used in
        // showCompletionNotification.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getChannelName(), NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel(
                    "download_complete_channel", getCompleteChannelName(),
                    NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Returns the channel name in the current UI language; codes with no case here, such as de, da
     * and pt-br, get the English default.
     */
    private String getChannelName() {
        String lang = AppUtils.getUiLanguage(this);
        switch (AppUtils.normalizeLanguage(lang)) {
            case "fa": return "بارگیری\u200cها";
            case "ar": return "التنزيلات";
            case "uk": return "Завантаження";
            case "ru": return "Загрузки";
            case "cn": return "下载";
            case "ga": return "Íoslódálacha";
            case "id": return "Unduhan";
            case "km": return "ការទាញយក";
            case "ko": return "다운로드";
            case "az": return "Yükləmələr";
            case "es": return "Descargas";
            case "fr": return "Téléchargements";
            case "uz": return "Yuklashlar";
            case "kk": return "Жүктеулер";
            case "it": return "Download";
            case "tr": return "İndirmeler";
            case "el": return "Λήψεις";
            case "vi": return "Tải xuống";
            default: return "Downloads";
        }
    }

    private String getCompleteChannelName() {
        String lang = AppUtils.getUiLanguage(this);
        switch (AppUtils.normalizeLanguage(lang)) {
            case "fa": return "بارگیری تمام شد";
            case "ar": return "اكتمل التنزيل";
            case "de": return "Download abgeschlossen";
            case "uk": return "Завантаження завершено";
            case "ru": return "Загрузка завершена";
            case "cn": return "下载完成";
            case "ga": return "Íoslódáil críochnaithe";
            case "id": return "Unduhan selesai";
            case "km": return "ទាញយកបានបញ្ចប់";
            case "ko": return "다운로드 완료";
            case "az": return "Yükləmə tamamlandı";
            case "da": return "Download fuldført";
            case "el": return "Η λήψη ολοκληρώθηκε";
            case "es": return "Descarga completada";
            case "fr": return "Téléchargement terminé";
            case "uz": return "Yuklab olindi";
            case "kk": return "Жүктеу аяқталды";
            case "it": return "Download completato";
            case "tr": return "İndirme tamamlandı";
            case "vi": return "Tải xong";
            case "pt-br": return "Download concluído";
            default: return "Download completed";
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing beyond returning START_NOT_STICKY.
        if (intent != null) {
            // Cancel path: the flag is set and the thread interrupted, then stopForeground(true)
            // removes the progress notification and stopSelf ends the service.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (downloadThread != null) downloadThread.interrupt();
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            String url = intent.getStringExtra("url");
            String fileName = intent.getStringExtra("fileName");
            String userAgent = intent.getStringExtra("userAgent");
            boolean installAfter = intent.getBooleanExtra("installAfter", false);
            // A request is dropped when url is missing or a download thread is still alive, so a
            // second start during a download is ignored rather than queued.
            if (url != null && (downloadThread == null || !downloadThread.isAlive())) {
                String startMsg = getStartingMessage();
                // The first notification shows 0 percent with the file name as subtext, or an
                // empty string when there is none; later updates replace the subtext with a
                // percentage.
                Notification notification = buildProgressNotification(startMsg, 0, fileName != null ? fileName : "");
                // A failed foreground start is only logged, and the download thread below is still
                // started.
                try {
                    // From Android Q on, the foreground start goes through ForegroundNotifier;
                    // older versions call startForeground with NOTIFICATION_ID directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ForegroundNotifier.startForeground(this, notification);
                    } else {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                } catch (Exception e) {
                    io.sentry.android.core.SentryLogcatAdapter.e("DownloadService", "Failed to start foreground", e);
                }
                // The task gets this service plus the four extras as given; fileName and userAgent
                // may be null here.
                downloadThread = new Thread(new DownloadTask(this, url, fileName, userAgent, installAfter));
                downloadThread.start();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so an
        // interrupted download is not resumed automatically.
        return START_NOT_STICKY;
    }

    private String getStartingMessage() {
        String lang = AppUtils.getUiLanguage(this);
        switch (AppUtils.normalizeLanguage(lang)) {
            case "fa": return "در حال بارگیری…";
            case "ar": return "جارٍ التنزيل…";
            case "de": return "Download wird gestartet…";
            case "uk": return "Початок завантаження…";
            case "ru": return "Начало загрузки…";
            case "cn": return "正在下载…";
            case "ga": return "Íoslódáil á tosú…";
            case "id": return "Mengunduh…";
            case "km": return "កំពុងទាញយក…";
            case "ko": return "다운로드 시작…";
            case "az": return "Yüklənir…";
            case "da": return "Downloader…";
            case "el": return "Λήψη…";
            case "es": return "Descargando…";
            case "fr": return "Téléchargement…";
            case "uz": return "Yuklab olinmoqda…";
            case "kk": return "Жүктелуде…";
            case "it": return "Download in corso…";
            case "tr": return "İndiriliyor…";
            case "vi": return "Đang tải xuống…";
            case "pt-br": return "Baixando…";
            default: return "Starting download…";
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    /**
     * Sends the five values as one local broadcast within this app. progress and status are ints
     * while loaded, total and speed are longs, so receivers must read each with the matching
     * getter.
     */
    public final void broadcastProgress(int progress, long loaded, long total, long speed, int status) {
        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_LOADED, loaded);
        intent.putExtra(EXTRA_TOTAL, total);
        intent.putExtra(EXTRA_SPEED, speed);
        intent.putExtra(EXTRA_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void installApk(File apkFile) {
        try {
            // Builds a content URI through the FileProvider whose authority is the package name
            // plus .provider. getUriForFile throws when the file lies outside the provider's
            // configured paths, and the catch below only logs that.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // the activity is started from a service context, not from an activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.e("DownloadService", "Install failed", e);
        }
    }

    public final void showCompletionNotification(File file, boolean isApk) {
        try {
            Uri fileUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", file);
            String title = AppUtils.getDownloadCompleteText(this);
            String text = AppUtils.getOpenHint(this, file.getName());
            String mimeType = "*/*";
            if (isApk) {
                mimeType = "application/vnd.android.package-archive";
                text = AppUtils.getInstallHint(this, file.getName());
            } else {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                if (dot > 0) {
                    String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
                    String mt = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(ext);
                    if (mt != null) mimeType = mt;
                }
            }

            // A tap opens MainActivity with ACTION_VIEW and the file's URI and type rather than an
            // external viewer. CLEAR_TOP clears any activities above an existing MainActivity in
            // the task.
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.setAction(Intent.ACTION_VIEW);
            openIntent.setDataAndType(fileUri, mimeType);
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_IMMUTABLE keeps the intent fixed once it is handed to the notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Must use the high-importance channel created in onCreate; on API 26 and later, a
            // notification posted to a channel that does not exist is not shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_complete_channel");
            // title and text
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            // content intent
            builder.setContentIntent(pendingIntent);
            // high priority
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Id 1338 differs from NOTIFICATION_ID, so this alert neither replaces nor is
                // replaced by the progress notification.
                nm.notify(1338, builder.build());
            }
        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.e("DownloadService", "Show completion notification failed", e);
        }
    }

    /**
     * Rebuilds the whole progress notification and posts it under NOTIFICATION_ID, replacing the
     * one already shown.
     */
    public final void updateProgressNotification(int progress, String fileName) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            String lang = AppUtils.getUiLanguage(this);
            String status;
            // Languages that use fileSuffix put the name after the verb with a space; the others
            // place the name in their own word order or with punctuation. Example: in the default
            // language, fileName a.zip and progress 42 give the title Downloading a.zip and the
            // subtext 42%; a null or empty name gives just Downloading.
            String fileSuffix = (fileName != null && !fileName.isEmpty()) ? " " + fileName : "";
            switch (AppUtils.normalizeLanguage(lang)) {
                case "fa": status = "در حال بارگیری" + fileSuffix; break;
                case "ar": status = "جارٍ تنزيل" + fileSuffix; break;
                case "de": status = (fileName != null && !fileName.isEmpty() ? "Download: " + fileName : "Download"); break;
                case "uk": status = "Завантаження" + fileSuffix; break;
                case "ru": status = "Загрузка" + fileSuffix; break;
                case "cn": status = "正在下载" + fileSuffix; break;
                case "ga": status = "Ag íoslódáil" + fileSuffix; break;
                case "id": status = "Mengunduh" + fileSuffix; break;
                case "km": status = "កំពុងទាញយក" + fileSuffix; break;
                case "ko": status = (fileName != null && !fileName.isEmpty() ? fileName + " 다운로드 중" : "다운로드 중"); break;
                case "az": status = (fileName != null && !fileName.isEmpty() ? fileName + " yüklənir" : "Yüklənir"); break;
                case "da": status = "Downloader" + fileSuffix; break;
                case "el": status = (fileName != null && !fileName.isEmpty() ? "Λήψη: " + fileName : "Λήψη"); break;
                case "es": status = "Descargando" + fileSuffix; break;
                case "fr": status = (fileName != null && !fileName.isEmpty() ? "Téléchargement : " + fileName : "Téléchargement"); break;
                case "uz": status = (fileName != null && !fileName.isEmpty() ? fileName + " yuklanmoqda" : "Yuklanmoqda"); break;
                case "kk": status = (fileName != null && !fileName.isEmpty() ? fileName + " жүктелуде" : "Жүктелуде"); break;
                case "it": status = (fileName != null && !fileName.isEmpty() ? "Download: " + fileName : "Download"); break;
                case "tr": status = (fileName != null && !fileName.isEmpty() ? fileName + " indiriliyor" : "İndiriliyor"); break;
                case "vi": status = "Đang tải" + fileSuffix; break;
                case "pt-br": status = "Baixando" + fileSuffix; break;
                default: status = "Downloading" + fileSuffix; break;
            }
            String sub = progress + "%";
            nm.notify(NOTIFICATION_ID, buildProgressNotification(status, progress, sub));
        }
    }

    /**
     * progress from 0 to 100 draws a determinate bar; any negative value switches to an
     * indeterminate bar.
     */
    public final Notification buildProgressNotification(String title, int progress, String subtext) {
        Intent cancelIntent = new Intent(this, DownloadService.class);
        cancelIntent.setAction(ACTION_CANCEL);
        // The cancel button sends ACTION_CANCEL back to this service through onStartCommand.
        // Request code 0 means every rebuild reuses the same PendingIntent.
        PendingIntent cancelPi = PendingIntent.getService(this, 0, cancelIntent,
                PendingIntent.FLAG_IMMUTABLE);

        String cancelLabel = getCancelLabel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // title and text
        builder.setContentTitle(title);
        builder.setContentText(subtext);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        // Only the first post alerts, so frequent progress updates stay silent, and ongoing stops
        // the user from swiping the notification away during a download.
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, cancelLabel, cancelPi);

        // progress maximum, value and indeterminate flag
        if (progress >= 0) {
            // Example: progress 42 draws a bar at 42 of 100.
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, true);
        }

        builder.setChannelId(CHANNEL_ID);
        return builder.build();
    }

    private String getCancelLabel() {
        String lang = AppUtils.getUiLanguage(this);
        switch (AppUtils.normalizeLanguage(lang)) {
            case "fa": return "لغو";
            case "ar": return "إلغاء";
            case "de": return "Abbrechen";
            case "uk": return "Скасувати";
            case "ru": return "Отмена";
            case "cn": return "取消";
            case "ga": return "Cealaigh";
            case "id": return "Batal";
            case "km": return "បោះបង់";
            case "ko": return "취소";
            case "az": return "Ləğv et";
            case "da": return "Annuller";
            case "el": return "Ακύρωση";
            // es and pt-br share one label through case fall-through.
            case "es": case "pt-br": return "Cancelar";
            case "fr": return "Annuler";
            case "uz": return "Bekor qilish";
            case "kk": return "Бас тарту";
            case "it": return "Annulla";
            case "tr": return "İptal";
            case "vi": return "Hủy";
            default: return "Cancel";
        }
    }
}
