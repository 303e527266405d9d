/*
 * Downloads url into fileName on a worker thread for DownloadService and streams the body to disk.
 * Progress is reported through the service's notification and broadcast methods. The service's
 * cancelled flag is polled for each chunk, and the service also shows completion and runs
 * installation. After success or any caught exception, run ends by stopping the service's
 * foreground state and the service itself.
 */
package app.vbox;

import android.content.Intent;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class DownloadTask implements Runnable {

    public final DownloadService service;
    public final String url;
    public final String fileName;
    public final String userAgent;
    public final boolean installAfter;

    public DownloadTask(
        DownloadService service,
        String url,
        String fileName,
        String userAgent,
        boolean installAfter
    ) {
        this.service = service;
        this.url = url;
        this.fileName = fileName;
        this.userAgent = userAgent;
        this.installAfter = installAfter;
    }

    @Override
    public final void run() {
        io.sentry.android.core.SentryLogcatAdapter.e("DownloadService", "Task started: " + url);
        try {
            // Prefers the app-specific external Downloads directory; getExternalFilesDir returns
            // null when shared storage is unavailable, so the internal files directory is used
            // instead.
            File dir = service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) dir = service.getFilesDir();
            if (!dir.exists()) dir.mkdirs();

            File file = new File(dir, fileName);
            if (file.exists()) file.delete();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // Without a userAgent, OkHttp sends its own default User-Agent.
            if (userAgent != null) {
                requestBuilder.header("User-Agent", userAgent);
            }

            // Timeouts are in seconds
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
            clientBuilder.followRedirects(true);
            clientBuilder.followSslRedirects(true);
            OkHttpClient client = clientBuilder.build();

            io.sentry.android.core.SentryLogcatAdapter.e("DownloadService", "Connecting...");
            Request request = requestBuilder.build();
            Call call = client.newCall(request);
            // execute() blocks this thread until the response headers arrive or one of the
            // 30-second connect or read timeouts fires.
            Response response = call.execute();

            if (!response.isSuccessful()) {
                response.close();
                // A non-2xx status becomes an IOException so it reaches the outer catch and is
                // reported as a failure broadcast.
                throw new IOException("HTTP " + response.code());
            }

            ResponseBody body = response.body();
            if (body == null) throw new IOException("Empty body");

            // contentLength() is -1 when the server sends no length, which is why the percentage
            // falls back to 0 below.
            long total = body.contentLength();
            io.sentry.android.core.SentryLogcatAdapter.e("DownloadService", "Content length: " + total);
            InputStream in = body.source().inputStream();

            FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);

            byte[] buf = new byte[8192];
            long done = 0;
            // lastUpdate starts at 0, so the first chunk always triggers a progress report; after
            // that, reports come at most once per 500 ms.
            long lastUpdate = 0;
            long lastTime = System.currentTimeMillis();
            long lastBytes = 0;
            int len;

            // On a failure or a cancel the streams are closed and the partial file is deleted.
            try {
                while ((len = in.read(buf)) != -1) {
                    // Checked once per chunk, so a cancel takes effect after at most one more read
                    // of up to 8192 bytes; the IOException deletes the partial file, and the outer
                    // catch then skips the failure broadcast.
                    if (service.cancelled) throw new IOException("Cancelled");
                    out.write(buf, 0, len);
                    done += len;

                    long now = System.currentTimeMillis();
                    if (now - lastUpdate > 500) {
                        // Example: done 5,000,000 of total 20,000,000 gives 25; done * 100 is
                        // computed as a long, so large files do not overflow int.
                        int pct = total > 0 ? (int) (done * 100 / total) : 0;
                        // Calculate speed (bytes per second)
                        long elapsed = now - lastTime;
                        // Speed covers only the bytes since the last report: 1,048,576 bytes over
                        // 512 ms gives 2,048,000 bytes per second.
                        long speed = elapsed > 0
                            ? ((done - lastBytes) * 1000) / elapsed
                            : 0;
                        service.updateProgressNotification(pct, fileName);
                        service.broadcastProgress(pct, done, total, speed, 0);
                        lastUpdate = now;
                        lastBytes = done;
                        lastTime = now;
                    }
                }
                out.flush();
            } catch (IOException e) {
                out.close();
                file.delete();
                throw e;
            } finally {
                out.close();
                in.close();
            }

            io.sentry.android.core.SentryLogcatAdapter.e("DownloadService", "Download finished. installAfter=" + installAfter);
            // The final report forces 100 percent, speed 0 and last argument 1; progress reports
            // pass 0 there and failures pass -1.
            service.broadcastProgress(100, done, total, 0, 1);
            service.showCompletionNotification(file, installAfter);

            if (installAfter) {
                Intent complete = new Intent("ms.f2p.vbox.DOWNLOAD_COMPLETE");
                complete.putExtra("file_path", file.getAbsolutePath());
                LocalBroadcastManager.getInstance(service).sendBroadcast(complete);
                service.installApk(file);
            }

        } catch (Exception e) {
            io.sentry.android.core.SentryLogcatAdapter.e("DownloadService", "Error", e);
            // A cancel is caught here too but is not broadcast as a failure; failures send -1 as
            // both percentage and last argument.
            if (!service.cancelled) service.broadcastProgress(-1, 0, 0, 0, -1);
        }

        // Runs after success and after any caught exception, removing the foreground notification
        // and ending the service.
        service.stopForeground(true);
        service.stopSelf();
    }
}
