/*
 * Turns broadcasts from the download side into actions on the owning MainActivity. A
 * download-complete broadcast opens the system package installer on the delivered file through a
 * FileProvider content URI. A progress broadcast is repackaged as a JSON download_progress message
 * and dispatched to the web app. Broadcasts with no action, or any other action, are ignored.
 */
package app.vbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadReceiver extends BroadcastReceiver {
    /**
     * Supplies the context for the install intent and receives both the log lines and the web
     * messages; it is set once in the constructor.
     */
    public final MainActivity activity;

    public DownloadReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if ("ms.f2p.vbox.DOWNLOAD_COMPLETE".equals(intent.getAction())) {
            String filePath = intent.getStringExtra("file_path");
            if (filePath != null) {
                File file = new File(filePath);
                MainActivity mainActivity = this.activity;
                try {
                    // The authority is the package name plus .provider, so it must match the
                    // provider declared for this app. A file outside that provider's configured
                    // paths makes this throw, which lands in the catch below.
                    Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".provider", file);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the installer open the content URI. NEW_TASK lets the
                    // install screen launch in its own task.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    mainActivity.startActivity(installIntent);
                    return;
                } catch (Exception e) {
                    mainActivity.logBridge("[Install]", "Error: " + e.getMessage());
                    SentryLogcatAdapter.e("Install", "Failed", e);
                    return;
                }
            }
            return;
        }
        if ("ms.f2p.vbox.DOWNLOAD_PROGRESS".equals(intent.getAction())) {
            int progress = intent.getIntExtra("progress", 0);
            long loaded = intent.getLongExtra("loaded", 0L);
            long total = intent.getLongExtra("total", 0L);
            long speed = intent.getLongExtra("speed", 0L);
            int status = intent.getIntExtra("status", 0);
            // Status overrides the raw percentage. Status -1 sends -1 and status 1 sends 100. Any
            // other status sends progress as given, so status 0 with progress 42 sends 42.
            int shownProgress = status == -1 ? -1 : status == 1 ? 100 : progress;
            MainActivity mainActivity = this.activity;
            try {
                JSONObject message = new JSONObject().put("type", "download_progress");
                JSONObject progressData = new JSONObject();
                progressData.put("progress", shownProgress);
                progressData.put("loaded", loaded);
                progressData.put("total", total);
                progressData.put("speed", speed);
                mainActivity.dispatchToWebApp("WebApp", message.put("data", progressData));
            } catch (JSONException unused) {
            }
        }
    }
}
