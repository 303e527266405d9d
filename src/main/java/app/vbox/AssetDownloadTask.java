/*
 * Shows a message or downloads the geoip and geosite assets, depending on type. Type 0 shows a
 * toast whose text is the geoipUrl field, then a dialog titled with geositeUrl whose message is
 * version. Any other type fetches both assets in parallel on a two-thread pool and reports "start"
 * and then "done" or "error" through activity.sendGeoAssetsProgress. It stores version under
 * "assets_version" only when every requested fetch succeeded.
 */
package app.vbox;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Toast;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class AssetDownloadTask implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final String geoipUrl;
    public final String geositeUrl;
    public final String version;

    public AssetDownloadTask(MainActivity activity, String geoipUrl, String geositeUrl, String version, int type) {
        this.type = type;
        this.activity = activity;
        this.geoipUrl = geoipUrl;
        this.geositeUrl = geositeUrl;
        this.version = version;
    }

    @Override
    public final void run() {
        String shortMessage;
        int type = this.type;
        String versionOrMessage = this.version;
        switch (type) {
            case 0:
                shortMessage = this.geoipUrl;
                try {
                    // A failing toast is swallowed so the dialog below is still shown.
                    Toast.makeText(activity, shortMessage, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                new AlertDialog.Builder(activity).setTitle(this.geositeUrl).setMessage(versionOrMessage).setPositiveButton(android.R.string.ok, null).show();
                break;
            default:
                boolean success = true;
                String geoipUrl = this.geoipUrl;
                // An empty URL means that asset is not requested, so its counter starts at 100 and
                // is reported as finished; for example, an empty geoip URL and a set geosite URL
                // give a "start" event of 100 and 0.
                int geoipProgress = geoipUrl.isEmpty() ? 100 : 0;
                AtomicInteger geoipDone = new AtomicInteger(geoipProgress);
                String geositeUrl = this.geositeUrl;
                int geositeProgress = geositeUrl.isEmpty() ? 100 : 0;
                AtomicInteger geositeDone = new AtomicInteger(geositeProgress);
                activity.sendGeoAssetsProgress(geoipDone.get(), geositeDone.get(), "start", null, false);
                ExecutorService pool = Executors.newFixedThreadPool(2);
                Future<Boolean> geoipFuture = null;
                Future<Boolean> geositeFuture = null;
                try {
                    try {
                        if (!geoipUrl.isEmpty()) {
                            // Each fetch gets its own counter first and the other asset's counter
                            // second, with 0 marking geoip and 1 marking geosite.
                            geoipFuture = pool.submit(new AssetFetchTask(activity, geoipUrl, geoipDone, geositeDone, 0));
                        }
                        if (!geositeUrl.isEmpty()) {
                            geositeFuture = pool.submit(new AssetFetchTask(activity, geositeUrl, geositeDone, geoipDone, 1));
                        }
                        if (geoipFuture != null) {
                            // get blocks until the fetch ends, and the counter is then forced to
                            // 100 so the final report shows completion.
                            success = geoipFuture.get();
                            geoipDone.set(100);
                        }
                        if (geositeFuture != null) {
                            // The &= keeps an earlier geoip failure: false from geoip stays false
                            // even when geosite returns true.
                            success &= geositeFuture.get().booleanValue();
                            geositeDone.set(100);
                        }
                    } catch (Exception e) {
                        // An exception from either get, such as a failed or interrupted fetch,
                        // marks the whole update failed, and the geosite result is then never
                        // awaited.
                        SentryLogcatAdapter.e("MainActivity", "Assets parallel download failed", e);
                        success = false;
                    }
                } finally {
                    // shutdownNow interrupts any fetch still running, for example geosite after
                    // geoip's get threw.
                    pool.shutdownNow();
                }
                if (success) {
                    ((SharedPreferences) GenericWrapper.getInstance().context).edit().putString("assets_version", versionOrMessage).apply();
                    SentryLogcatAdapter.d("MainActivity", "Assets updated to version: " + versionOrMessage);
                    activity.sendGeoAssetsProgress(geoipDone.get(), geositeDone.get(), "done", null, true);
                    MainActivityTask reloadTask = new MainActivityTask(activity, 10);
                    activity.runOnUiThread(reloadTask);
                } else {
                    // The stored version is left unchanged, so the next updateAssets call with
                    // this version skips the up-to-date shortcut and downloads again.
                    SentryLogcatAdapter.e("MainActivity", "Assets: one or more downloads failed, version not bumped");
                    activity.sendGeoAssetsProgress(geoipDone.get(), geositeDone.get(), "error", "download_failed", true);
                }
                return;
        }
    }
}
