/*
 * Exposes methods to the WebView's JavaScript. These calls arrive off the main thread, so work
 * such as web messages, sharing and the store review is posted through runOnUiThread, while
 * preference writes run directly. Settings are split between the preferences behind GenericWrapper
 * and the "vpnbox_prefs" file. Asset updates are handed to AssetDownloadTask on a single-thread
 * executor.
 */
package app.vbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.JavascriptInterface;

import com.google.android.gms.internal.measurement.JsonNormalizer;

import io.sentry.android.core.SentryLogcatAdapter;

import app.tasks.TaskRunnable2;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebAppBridge {
    public final MainActivity activity;

    public WebAppBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getSystemLanguage() {
        // Returns the language code uppercased; for example, "en" becomes "EN".
        return Locale.getDefault().getLanguage().toUpperCase();
    }

    @JavascriptInterface
    public boolean isNetworkAvailable() {
        MainActivity activity = this.activity;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Only Wi-Fi, cellular and Ethernet transports count, so an active network with none of
        // these reports false.
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    @JavascriptInterface
    public void postMessage(String message) {
        // Every message is logged before it is handed on.
        this.activity.logBridge("[WebView]", message);
        // WebMessageTask mode 0 takes incoming messages, and shareText uses mode 1 of the same
        // task.
        WebMessageTask task = new WebMessageTask(this, message, 0);
        this.activity.runOnUiThread(task);
    }

    @JavascriptInterface
    public void requestPlayStoreReview() {
        MainActivity activity = this.activity;
        if (!activity.isPlayStoreInstall()) {
            SentryLogcatAdapter.d("MainActivity", "requestPlayStoreReview skipped: app not from Play Store");
            return;
        }
        // TaskRunnable2 13 runs on the UI thread, and only for installs that isPlayStoreInstall
        // accepts.
        TaskRunnable2 task = new TaskRunnable2(13, this);
        activity.runOnUiThread(task);
    }

    @JavascriptInterface
    public void setSmartConnectionState(boolean enabled) {
        SentryLogcatAdapter.d("MainActivity", "setSmartConnectionState: " + enabled);
        ((SharedPreferences) GenericWrapper.getInstance().context).edit().putBoolean("smart_connection_enabled", enabled).apply();
    }

    @JavascriptInterface
    public void setUiLanguage(String language) {
        this.activity.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE).edit().putString("ui_language", language).apply();
    }

    @JavascriptInterface
    public void setVpnboxKey(String key) {
        // Null or empty keys are ignored, so a stored key cannot be cleared through this method.
        if (key == null || key.isEmpty()) {
            return;
        }
        SentryLogcatAdapter.d("MainActivity", "Saving vpnbox_key to SharedPreferences");
        MainActivity activity = this.activity;
        SharedPreferences sp = activity.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE);
        sp.edit().putString("vpnbox_key", key).apply();
        // The field is updated as well, so the running activity uses the new key without
        // re-reading preferences.
        activity.vpnboxKey = key;
    }

    @JavascriptInterface
    public void shareText(String text) {
        WebMessageTask task = new WebMessageTask(this, text, 1);
        this.activity.runOnUiThread(task);
    }

    /**
     * Принимает JSON с полями version, geoip и geosite.
     * Если версия совпадает и файлы уже есть на диске, сразу сообщаем о завершении.
     * Иначе качаем geoip/geosite в фоне (AssetDownloadTask) и при полном успехе сохраняем версию в SharedPreferences.
     * Если что-то пошло не так — версию НЕ обновляем.
     */
    @JavascriptInterface
    public void updateAssets(String jsonString) {
        SentryLogcatAdapter.d("MainActivity", "updateAssets: " + jsonString);
        MainActivity activity = this.activity;
        try {
            JSONObject json = new JSONObject(jsonString);
            // optString gives "" for a missing field, which equals the default for a version never
            // stored, so the file check then decides.
            String version = json.optString("version");
            SharedPreferences sp = (SharedPreferences) GenericWrapper.getInstance().context;
            String storedVersion = sp.getString("assets_version", "");

            // Проверяем, есть ли файлы физически
            File geoipFile = new File(activity.getFilesDir(), "geoip.dat");
            File geositeFile = new File(activity.getFilesDir(), "geosite.dat");
            // A zero-length file counts as missing; for example, version "5" already stored as "5"
            // with an empty geosite.dat still downloads again.
            boolean filesExist = geoipFile.exists() && geoipFile.length() > 0 && geositeFile.exists() && geositeFile.length() > 0;

            // Если версия та же и файлы на месте - выходим.
            if (version.equals(storedVersion) && filesExist) {
                SentryLogcatAdapter.d("MainActivity", "Assets are up to date: " + version);
                activity.sendGeoAssetsProgress(100, 100, "done", null, true);
                return;
            }

            String geoipUrl  = json.optString("geoip");
            String geositeUrl = json.optString("geosite");
            // With no URLs at all, no progress or error event is sent to the web app.
            if (geoipUrl.isEmpty() && geositeUrl.isEmpty()) {
                SentryLogcatAdapter.w("MainActivity", "Assets: no geoip/geosite URLs in response, nothing to download");
                return;
            }

            // Качаем в фоне, не блокируя UI
            AssetDownloadTask task = new AssetDownloadTask(activity, geoipUrl, geositeUrl, version, 1);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
            // shutdown lets the submitted task finish before the thread ends, so each call uses
            // its own executor.
            executor.shutdown();
        } catch (JSONException e) {
            SentryLogcatAdapter.e("MainActivity", "Error parsing assets JSON", e);
        }
    }

    /**
     * Если smartConnectionConfig изменился относительно того, что уже лежит в SP —
     * пишем новое значение. Иначе ничего не делаем.
     *
     * Непустые строки сравниваются по результату JsonNormalizer.normalize(), при ошибке — как есть.
     */
    @JavascriptInterface
    public void updateSmartConfig(String json) {
        SentryLogcatAdapter.d("MainActivity", "updateSmartConfig: " + json);
        GenericWrapper gc = GenericWrapper.getInstance();
        // Null or blank input counts as empty, and the trimmed text is what gets compared.
        String incoming = (json != null && !json.trim().isEmpty()) ? json.trim() : "";
        SharedPreferences sp = (SharedPreferences) gc.context;
        String stored = sp.getString("smart_connection_config", null);
        String storedTrim = (stored != null && !stored.trim().isEmpty()) ? stored.trim() : "";
        boolean changed;
        // For example, a stored null and an incoming "  " both count as empty, so nothing is
        // written.
        if (storedTrim.isEmpty() && incoming.isEmpty()) {
            changed = false;
        } else if (storedTrim.isEmpty() || incoming.isEmpty()) {
            changed = true;
        } else {
            try {
                String normalizedStored = JsonNormalizer.normalize(storedTrim);
                String normalizedIncoming = JsonNormalizer.normalize(incoming);
                changed = !normalizedStored.equals(normalizedIncoming);
            } catch (Exception e) {
                changed = !storedTrim.equals(incoming);
            }
        }
        if (changed) {
            // The raw json is stored, not the trimmed text; a null json passed to putString
            // removes the key.
            sp.edit().putString("smart_connection_config", json).apply();
        }
    }
}
