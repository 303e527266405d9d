package app.vbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import io.sentry.android.core.b0_2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadReceiver extends BroadcastReceiver {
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
            String stringExtra = intent.getStringExtra("file_path");
            if (stringExtra != null) {
                File file = new File(stringExtra);
                MainActivity mainActivity = this.activity;
                String str = MainActivity.sessionId;
                try {
                    Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".provider", file);
                    Intent intent2 = new Intent("android.intent.action.VIEW");
                    intent2.addFlags(1);
                    intent2.addFlags(268435456);
                    intent2.setDataAndType(uri, "application/vnd.android.package-archive");
                    mainActivity.startActivity(intent2);
                    return;
                } catch (Exception e) {
                    mainActivity.logBridge("[Install]", "Error: " + e.getMessage());
                    b0_2.e("Install", "Failed", e);
                    return;
                }
            }
            return;
        }
        if ("ms.f2p.vbox.DOWNLOAD_PROGRESS".equals(intent.getAction())) {
            int intExtra = intent.getIntExtra("progress", 0);
            long longExtra = intent.getLongExtra("loaded", 0L);
            long longExtra2 = intent.getLongExtra("total", 0L);
            long longExtra3 = intent.getLongExtra("speed", 0L);
            int intExtra2 = intent.getIntExtra("status", 0);
            int i = intExtra2 == -1 ? -1 : intExtra2 == 1 ? 100 : intExtra;
            MainActivity mainActivity2 = this.activity;
            String str2 = MainActivity.sessionId;
            try {
                JSONObject put = new JSONObject().put("type", "download_progress");
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("progress", i);
                jSONObject.put("loaded", longExtra);
                jSONObject.put("total", longExtra2);
                jSONObject.put("speed", longExtra3);
                mainActivity2.dispatchToWebApp("WebApp", put.put("data", jSONObject));
            } catch (JSONException unused) {
            }
        }
    }
}
