/*
 * Runs one of several unrelated background jobs and passes each outcome on without returning a
 * value. The outcome goes back by posting a task to a UI thread, by filling a shared array and
 * counting down a latch, by calling a scheduling callback, by updating a shared map, or by writing
 * files. The jobs are: starting a pixel copy for a replay frame, preparing a tunnel config on a
 * free local port, reporting per-server ping times over HTTP, showing a JavaScript prompt dialog,
 * running a unified setup, scheduling an event through a named transport backend, and writing
 * session user data and rollout state to files. Checked exceptions leave run() unchanged through
 * rethrow$.
 */
package io.sentry.android.replay;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import io.sentry.instrumentation.file.SentryFileOutputStream;
import com.google.android.gms.internal.measurement.XrayConfigBuilder;

import backends.TransportBackend;
import callbacks.TransportScheduleCallback;
import eventstore.EventStore;
import eventstore.PersistEventTask;
import events.EventInternal;
import events.TransportTarget;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import metadata.MetaDataStore;
import metadata.UserDataJson;
import app.report.DiagnosticsHelper;
import scheduling.DefaultScheduler;
import session.UserMetadata;
import sync.Guard;
import app.tasks.TaskRunnable;
import transport.CctTransportBackend;
import util.CommonUtils;

import io.sentry.SentryLevel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.logging.Logger;

import app.vbox.ActivityTask;
import app.vbox.ServerProfile;
import app.vbox.ConnectActivity;
import app.vbox.ConnectRetryTask;
import app.vbox.GenericWrapper;
import app.vbox.JsDialogCancelListener;
import app.vbox.JsDialogButtonListener;
import app.vbox.JsPromptConfirmListener;
import app.vbox.LongPair;
import app.vbox.MainActivity;
import app.vbox.MainChromeClient;
import app.vbox.VpnTunnelService;

import org.json.JSONObject;

/**
 * One Runnable type for several jobs. kind picks the case, target is the object acted on, and
 * arg1, arg2 and arg3 are its arguments, cast per case. Any kind outside 0 to 5 runs the session
 * metadata write.
 */
public final class JobRunnable implements Runnable
{
    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    @Override
    public final void run()
    {
        // This catch is the only way checked exceptions leave run(), since Runnable.run declares
        // none. rethrow$ throws them as they are, without wrapping.
        try {
            // Only the default case uses this writer. It is declared here so that both finally
            // blocks in that case can pass it to closeOrLog.
            BufferedWriter writer = null;
            switch (this.kind) {
            case 0: {
                ScreenshotRecorder recorder = (ScreenshotRecorder) target;
                Window window = (Window) arg1;
                Bitmap bitmap = (Bitmap) arg2;
                View root = (View) arg3;
                try {
                    // recorder.contentChanged is cleared before PixelCopy is requested, so it is already false
                    // when PixelCopyListener runs.
                    recorder.contentChanged.set(false);
                    // PixelCopy works asynchronously. The listener gets the copied bitmap and the
                    // result code on the handler taken from recorder.mainLooperHandler, not on
                    // this thread.
                    PixelCopy.request(window, bitmap, new PixelCopyListener(recorder, bitmap, root), (Handler) recorder.mainLooperHandler.handler);
                } catch (Throwable e) {
                    // If the request itself throws, no listener will receive the bitmap, so it is
                    // recycled here.
                    recorder.options.getLogger().log(SentryLevel.WARNING, "Failed to capture replay recording", e);
                    bitmap.recycle();
                }
                break;
            }case 1: {
                ConnectActivity activity = (ConnectActivity) target;
                ServerProfile server = (ServerProfile) arg1;
                String displayName = (String) arg2;
                String serverId = (String) arg3;

                try {
                    // elapsedRealtime is monotonic, so prepareCost below measures only the port
                    // lookup and config build, even if the wall clock changes.
                    long prepareStart = android.os.SystemClock.elapsedRealtime();

                    // Ищем свободный порт для SOCKS5
                    String raw = libXray.LibXray.getFreePorts(1);
                    final int port;

                    if (raw == null) {
                        activity.runOnUiThread(new ConnectRetryTask(activity, 1));
                    } else {
                        byte[] dec = android.util.Base64.decode(raw, android.util.Base64.DEFAULT);
                        String json = new String(dec, java.nio.charset.StandardCharsets.UTF_8);
                        org.json.JSONObject root = new org.json.JSONObject(json);
                        org.json.JSONObject data = root.optJSONObject("data");
                        org.json.JSONArray  ports = data.optJSONArray("ports");

                        if (ports != null && ports.length() != 0) {
                            port = ports.getInt(0);
                            ConnectActivity.logInfo("Свободный SOCKS5 порт: " + port);

                            // --- Логика подготовки конфига ---
                            boolean useSmart = GenericWrapper.getInstance().isSmartConnectionEnabled();
                            // savedSmart is null when no "smart_connection_config" entry exists,
                            // which sends the build down one of the other two branches.
                            String savedSmart = ((android.content.SharedPreferences) GenericWrapper.getInstance().context)
                                    .getString("smart_connection_config", null);

                            // Используем ApplicationContext для путей
                            android.content.Context appCtx = activity.getApplicationContext();
                            java.io.File filesDir = appCtx.getFilesDir();

                            // Smart mode needs geoip.dat and geosite.dat to exist and be
                            // non-empty. Otherwise code 3 is posted and run() returns at once, so
                            // no config is built.
                            if (useSmart) {
                                java.io.File geoIp = new java.io.File(filesDir, "geoip.dat");
                                java.io.File geoSite = new java.io.File(filesDir, "geosite.dat");
                                if (!geoIp.exists() || geoIp.length() == 0 || !geoSite.exists() || geoSite.length() == 0) {
                                    activity.runOnUiThread(new ConnectRetryTask(activity, 3));
                                    return;
                                }
                            }

                            // Выбор метода сборки конфига
                            final String configJson;
                            // The smart template is chosen only when smart mode is on, a template
                            // is saved, and server.second is not JSON text. A value starting with
                            // "{" always goes to fromJson, even in smart mode. Example: useSmart
                            // true, savedSmart non-empty, server.second "{...}" gives fromJson.
                            // Any other value goes to fromLink.
                            if (useSmart && savedSmart != null && !savedSmart.isEmpty() && !server.second.startsWith("{")) {
                                ConnectActivity.logInfo("Using Smart Connection Config");
                                configJson = XrayConfigBuilder.fromSmartTemplate(savedSmart, port, server.second);
                            } else if (server.second.startsWith("{")) {
                                ConnectActivity.logInfo("Получен JSON-конфиг из WebView");
                                configJson = XrayConfigBuilder.fromJson(port, server.second);
                            } else {
                                configJson = XrayConfigBuilder.fromLink(port, server.second);
                            }

                            ConnectActivity.logInfo("Конфигурация подготовлена, запуск туннеля...");

                            // Example: a build that starts at 10000 ms and ends at 13500 ms costs
                            // 3500 ms, above 3000, so the breadcrumb reads
                            // "legacy_connect_prepare_slow_ms=3500". A cost of exactly 3000 adds
                            // nothing.
                            long prepareCost = android.os.SystemClock.elapsedRealtime() - prepareStart;
                            if (prepareCost > 3000L) {
                                DiagnosticsHelper.addBreadcrumbIfEnabled(
                                        "legacy_connect_prepare_slow_ms=" + prepareCost, "vpn", SentryLevel.WARNING);
                            }

                            // Запуск туннеля в UI-потоке
                            activity.runOnUiThread(new ActivityTask(
                                    activity, configJson, port, server, displayName, serverId));
                        } else {
                            activity.runOnUiThread(new ConnectRetryTask(activity, 2));
                        }
                    }
                } catch (Throwable e) {
                    // Any failure in the lookup, JSON parsing or config build is handed to the UI
                    // thread as TaskRunnable kind 22 with the exception.
                    activity.runOnUiThread(new TaskRunnable(activity, 22, e));
                }
                break;
            }case 2: {
                MainActivity activity = (MainActivity) target;
                JSONObject results = (JSONObject) arg1;
                String userIp = (String) arg2;
                String vpnboxKey = (String) arg3;

                // The map is shared through the activity, so it carries over between batches. It
                // maps a server id to LongPair(first = last reported time, second = wall-clock
                // time of that report).
                ConcurrentHashMap<String, LongPair> dedup = activity.observatoryPings;

                // A new client is built for each batch. Each request waits at most 5 s to connect
                // and 5 s to read.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(5, TimeUnit.SECONDS);
                builder.readTimeout(5, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                MediaType JSON = MediaType.get("application/json; charset=utf-8");

                try {
                    long now = System.currentTimeMillis();
                    Iterator<String> it = results.keys();
                    int sent = 0;
                    int skippedDup = 0;

                    while (it.hasNext()) {
                        String serverId = it.next();
                        if (serverId == null || serverId.isEmpty()) {
                            continue;
                        }

                        // -1 stands for "no usable result". Only 0 to 9999 ms is kept: a missing
                        // or null "time" gives -1, and 12000 is also turned into -1.
                        long timeMs = -1;
                        org.json.JSONObject resObj = results.optJSONObject(serverId);
                        if (resObj != null && resObj.has("time") && !resObj.isNull("time")) {
                            timeMs = resObj.optLong("time", -1);
                        }
                        if (timeMs < 0 || timeMs > 9999) {
                            timeMs = -1;
                        }

                        // Пропускаем сервер, если недавно уже отправляли почти то же время
                        LongPair cached = dedup.get(serverId);
                        // A server is skipped when its last successful report was under 300000 ms
                        // ago and the new time is within 200 ms of the old one. Example: cached
                        // 150 sent 60 s ago, new 300 gives a delta of 150 and is skipped, while
                        // new 400 gives 250 and is sent. Two -1 values have a delta of 0, so
                        // repeated "no result" reports are skipped too.
                        if (cached != null) {
                            long sinceReportMs = now - cached.second;

                            if (sinceReportMs < 300000L) {
                                long delta = Math.abs(cached.first - timeMs);

                                if (delta <= 200L) {
                                    skippedDup++;
                                    continue;
                                }
                            }
                        }

                        JSONObject payload = new JSONObject();
                        payload.put("server_id", serverId);
                        // timeMs is already either -1 or between 0 and 9999 here, so this
                        // expression passes it through unchanged.
                        payload.put("time", timeMs >= 0 ? timeMs : -1);
                        payload.put("user_ip", userIp);

                        RequestBody body = RequestBody.create(payload.toString(), JSON);

                        Request.Builder rb = new Request.Builder();
                        rb.url("https://ping.service.example/" + vpnboxKey);
                        rb.method("POST", body);
                        Request request = rb.build();

                        try {
                            Call call = client.newCall(request);
                            // execute() blocks this thread for each server in turn, so a batch can
                            // take up to about 10 s per unreachable server.
                            Response response = call.execute();
                            try {
                                io.sentry.android.core.SentryLogcatAdapter.d("MainActivity",
                                        "observatory ping report server_id=" + serverId
                                                + " time=" + timeMs + " code=" + response.code());
                                if (response.isSuccessful()) {
                                    // Only successful responses are recorded for dedup. A failed
                                    // or non-2xx report is retried in the next batch.
                                    dedup.put(serverId, new LongPair(timeMs, now));
                                    sent++;
                                }
                            } catch (Throwable e) {
                                try {
                                    response.close();
                                } catch (Throwable e1) {
                                    e.addSuppressed(e1);
                                }
                                throw e;
                            }
                            response.close();
                        } catch (IOException e) {
                            io.sentry.android.core.SentryLogcatAdapter.w("MainActivity",
                                    "observatory ping report failed for " + serverId, e);
                        }
                    }

                    // total_servers counts every key in results, including empty ids that were
                    // skipped without being counted as duplicates.
                    io.sentry.android.core.SentryLogcatAdapter.i("MainActivity",
                            "observatory report batch: sent=" + sent
                                    + " skipped_dup=" + skippedDup
                                    + " total_servers=" + results.length());
                } catch (Exception e) {
                    io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "sendObservatoryResultsToPingBackend", e);
                }
                break;
            }case 3: {
                MainChromeClient client = (MainChromeClient) target;
                JsPromptResult result = (JsPromptResult) arg1;
                String message = (String) arg2;
                EditText input = (EditText) arg3;

                Activity activity = client.activity;
                // The prompt always gets an answer. If the activity is finishing or destroyed, or
                // the dialog cannot be shown, result.cancel() is called so the page is not left
                // waiting, and errors from cancel are ignored.
                if(!activity.isFinishing() && !activity.isDestroyed()){
                    try {
                        // OK answers through JsPromptConfirmListener with the input field. The
                        // cancel button and a back-press cancel each answer through a listener
                        // given the result and 0.
                        new AlertDialog.Builder(activity).setTitle(message == null ? "" : message).setView(input).setPositiveButton(android.R.string.ok, new JsPromptConfirmListener(result, input)).setNegativeButton(android.R.string.cancel, new JsDialogButtonListener(result, 0)).setOnCancelListener(new JsDialogCancelListener(result, 0)).show();
                    } catch(Exception e) {
                        try{result.cancel();}catch(Exception e2){}
                    }
                } else {
                    try{result.cancel();}catch(Exception e2){}
                }
                break;
            }case 4: {
                VpnTunnelService service = (VpnTunnelService) target;
                boolean[] result = (boolean[]) arg1;
                String serversJson = (String) arg2;
                CountDownLatch latch = (CountDownLatch) arg3;

                // getClass() is called only for its NullPointerException when target is null. That
                // exception is thrown before the try, so the latch is not counted down on that
                // path.
                service.getClass();

                try {
                    // The outcome goes into result[0] for the thread waiting on latch. An
                    // exception records false.
                    result[0] = service.ensureUnifiedXray(serversJson);
                } catch (Throwable e) {
                    io.sentry.android.core.SentryLogcatAdapter.e("VpnTunnelService", "ensureUnifiedXray body", e);
                    result[0] = false;
                } finally {
                    // The latch is counted down on both the success and the failure path, so a
                    // thread waiting on it is released whenever ensureUnifiedXray returns or
                    // throws.
                    latch.countDown();
                }
                break;
            }case 5: {
                DefaultScheduler scheduler = (DefaultScheduler) target;
                TransportTarget transportTarget = (TransportTarget) arg1;
                String backendName = transportTarget.backendName;
                TransportScheduleCallback callback = (TransportScheduleCallback) arg2;
                EventInternal event = (EventInternal) arg3;

                scheduler.getClass();
                Logger logger = DefaultScheduler.logger;
                try {
                    // An unknown backend name is not thrown. The callback receives an
                    // IllegalArgumentException that names the backend.
                    TransportBackend backend = scheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String msg = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(msg);
                        callback.onSchedule(new IllegalArgumentException(msg));
                    } else {
                        // The backend must be a CctTransportBackend. Any other type throws
                        // ClassCastException, which reaches the callback through the catch.
                        EventInternal processed = ((CctTransportBackend) backend).decorate(event);
                        Guard guard = scheduler.guard;
                        PersistEventTask persistTask = new PersistEventTask(scheduler, transportTarget, processed);
                        ((EventStore) guard).runCritical(persistTask);
                        callback.onSchedule(null);
                    }
                } catch (Exception ex) {
                    // Failures from decorate, from the cast or from the store reach the callback
                    // as the exception after being logged, instead of leaving run().
                    logger.warning("Error scheduling event " + ex.getMessage());
                    callback.onSchedule(ex);
                }
                break;
            }default: {
                UserMetadata metadata = (UserMetadata) target;
                String sessionId = (String) arg1;
                Map keyData = (Map) arg2;
                List rollouts = (List) arg3;

                MetaDataStore fileStore = (MetaDataStore) metadata.metaDataStore;
                AtomicMarkableReference userIdRef = (AtomicMarkableReference) metadata.userId;

                // The user-data file is written only when a user id is set, with content
                // {"userId": id}. With no id, any existing file is left untouched.
                String reference = (String) userIdRef.getReference();
                File file;
                if (reference != null) {
                    String userId = (String) userIdRef.getReference();
                    file = fileStore.files.getSessionFile(sessionId, "user-data");
                    try {
                        JSONObject userJson = new UserDataJson();
                        userJson.put("userId", userId);
                        String json = userJson.toString();
                        // The file stream is wrapped by SentryFileOutputStream.Factory and written
                        // in MetaDataStore.CHARSET.
                        writer = new BufferedWriter(new OutputStreamWriter(SentryFileOutputStream.Factory.create(new FileOutputStream(file), file), MetaDataStore.CHARSET));
                        writer.write(json);
                        writer.flush();
                    } catch (Exception e) {
                        // A write error is only logged. Key data and rollouts below are still
                        // processed.
                        io.sentry.android.core.SentryLogcatAdapter.w("FirebaseCrashlytics", "Error serializing user metadata.", e);
                    } finally {
                        CommonUtils.closeOrLog(writer, "Failed to close user metadata file.");
                    }
                }

                if (!keyData.isEmpty()) {
                    // An empty key-data map writes nothing. The final false argument is passed to
                    // writeKeyData unchanged.
                    fileStore.writeKeyData(sessionId, keyData, false);
                }
                if (!rollouts.isEmpty()) {
                    file = fileStore.files.getSessionFile(sessionId, "rollouts-state");
                    if (rollouts.isEmpty()) {
                        MetaDataStore.deleteFileWithReason(file, "Rollout state is empty for session: " + sessionId);
                    } else {
                        try {
                            String json = MetaDataStore.rolloutsToJson(rollouts);
                            writer = new BufferedWriter(new OutputStreamWriter(SentryFileOutputStream.Factory.create(new FileOutputStream(file), file), MetaDataStore.CHARSET));
                            writer.write(json);
                            writer.flush();
                        } catch (Exception e) {
                            io.sentry.android.core.SentryLogcatAdapter.w("FirebaseCrashlytics", "Error serializing rollouts state.", e);
                            // On a serialization or write error, the rollouts-state file is
                            // deleted.
                            MetaDataStore.deleteFile(file);
                        } finally {
                            CommonUtils.closeOrLog(writer, "Failed to close rollouts state file.");
                        }
                    }
                }
                break;
            } }
        }
        catch (java.lang.Throwable undeclared$) {
            // rethrow$ makes the compiler accept a checked Throwable here. Its return type lets
            // this line be written as a throw statement.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * kind is the last argument here, though it is the first field.
     */
    public JobRunnable(final Object target, final Object arg1, final Object arg2, final Object arg3, final int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    /**
     * The unchecked cast to T is erased at runtime, so the original Throwable is thrown unchanged.
     * The method never actually returns.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
