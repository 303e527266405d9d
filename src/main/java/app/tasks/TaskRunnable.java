/*
 * Dispatches one of many small jobs from a single Runnable, choosing the job by the type code
 * given to the constructor. Owner and payload are cast to whatever that case needs, so a type that
 * does not match the objects passed ends in a ClassCastException. Cases cover job-scheduler
 * completion, a forced high-priority upload, Sentry integration registration and scope-cache
 * writes, VPN status broadcasts and tunnel shutdown, a parallel mirror race, provider wiring and
 * thread setup. By default the job runs a Callable into a future. Each case returns after its own
 * work, so exactly one branch runs per run() call.
 */
package app.tasks;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.StrictMode;
import android.view.Choreographer;

import okhttp3.Call;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import components.OptionalProvider;
import components.LazySet;

import executors.CustomThreadFactory;
import executors.ResultFuture;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import io.sentry.ILogger;
import io.sentry.ISentryExecutorService;
import io.sentry.SentryEnvelope;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.SpotlightIntegration;
import io.sentry.Hub;
import io.sentry.android.core.ActivityLifecycleIntegration;
import io.sentry.android.core.AnrIntegration;
import io.sentry.android.core.PhoneStateBreadcrumbsIntegration;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.SentryPerformanceProvider;
import io.sentry.android.core.SystemEventsBreadcrumbsIntegration;
import io.sentry.android.core.TempSensorBreadcrumbsIntegration;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.android.core.PerformanceActivityCallbacks;
import io.sentry.j4_2;
import io.sentry.protocol.User;
import io.sentry.protocol.SentryId;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import app.vbox.ConnectActivity;
import app.vbox.MainActivity;
import app.vbox.VpnTunnelService;
import app.vbox.XrayCoreService;
import app.vbox.UnifiedXrayManager;
import app.vbox.TargetScope;
import app.vbox.MirrorProbeTask;
import app.vbox.MirrorManager;
import app.vbox.MirrorSelectionCallback;

import providers.DeferredHandler;
import providers.Provider;

import net.ProxyTask;

import reports.ReportQueue;

import runtime.TransportContext;
import runtime.TransportRuntime;

import status.TunnelStatus;

import transport.Priority;

import work.WorkItem;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 28 have their own case and any other value falls to
     * the Callable-to-future branch.
     */
    public final int type;
    /**
     * The object a case acts on; for the default branch it is the Callable to invoke, and for case
     * 24 a one-element result array.
     */
    public final Object owner;
    /**
     * Secondary argument such as a latch, options, Intent, value or nested task; for the default
     * branch a WorkItem whose future receives the result.
     */
    public final Object payload;

    public TaskRunnable(Object owner, int type, Object payload) {
        this.type = type;
        this.owner = owner;
        this.payload = payload;
    }

    // Probes every mirror in parallel; the first one to answer becomes the selected mirror.
    private void raceMirrors() {
        MirrorManager manager = (MirrorManager) owner;
        MirrorSelectionCallback callback = (MirrorSelectionCallback) payload;
        // Works on a copy of the manager's list. If that list is empty, the first 11 entries of
        // DEFAULT_MIRRORS are added instead, which needs that array to hold at least 11 entries.
        ArrayList<String> mirrors = new ArrayList<>(manager.mirrors);
        if (mirrors.isEmpty()) {
            String[] defaults = MirrorManager.DEFAULT_MIRRORS;
            for (int i = 0; i < 11; i++) {
                mirrors.add(defaults[i]);
            }
        }
        // The pool is capped at 8 threads, so with 11 mirrors 8 probes run at once and the other 3
        // wait in the queue.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(mirrors.size(), 8));
        ArrayList<Call> calls = new ArrayList<>();
        // Shared state handed to every probe: the won flag, the winner index and mirror
        // references, and a latch of count 1, so the wait below ends on the first countDown rather
        // than after all probes.
        AtomicBoolean won = new AtomicBoolean(false);
        AtomicReference<int[]> winnerIndex = new AtomicReference<>();
        AtomicReference<String> winnerMirror = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        try {
            for (int i = 0; i < mirrors.size(); i++) {
                String mirror = mirrors.get(i);
                Request.Builder builder = new Request.Builder();
                builder.url(mirror + "/mirrors");
                builder.header("X-Encrypt-Token", "YOUR_ENCRYPT_TOKEN");
                Request request = builder.build();
                OkHttpClient client = manager.httpClient;
                Call call = client.newCall(request);
                // Calls are added under the list's own lock because the same list is passed to the
                // probes already running.
                synchronized (calls) {
                    calls.add(call);
                }
                executor.submit(new MirrorProbeTask(call, won, winnerIndex, i, winnerMirror, mirror, calls, latch));
            }
            boolean finished;
            try {
                // Waits at most 10 seconds; if the latch is not released in time the race counts
                // as failed.
                finished = latch.await(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up can still see it, and treats the
                // wait as failed.
                Thread.currentThread().interrupt();
                finished = false;
            }
            // On timeout or no winner, the first mirror in the list is chosen, onAllFailed is
            // reported and then onMirrorSelected with position 1. Nothing is saved in this path.
            if (!finished || winnerMirror.get() == null) {
                SentryLogcatAdapter.e("MirrorManager", "All mirrors failed (race)");
                manager.activeIndex = 0;
                manager.currentMirror = mirrors.get(0);
                callback.onAllFailed();
                callback.onMirrorSelected(manager.currentMirror, 1);
                return;
            }
            // The index comes from the first element of the shared int array. Positions given to
            // the callback are one-based, so a winner at index 2 is reported as 3.
            int index = winnerIndex.get()[0];
            String winner = winnerMirror.get();
            SentryLogcatAdapter.d("MirrorManager", "Race winner: " + winner + " (index " + index + ")");
            manager.activeIndex = index;
            manager.currentMirror = winner;
            manager.save();
            callback.onMirrorSelected(manager.currentMirror, manager.activeIndex + 1);
            // Only after a successful race is the choice saved and a TaskRunnable2 of type 14 for
            // the manager started on a new thread.
            new Thread(new TaskRunnable2(14, manager)).start();
        } finally {
            // On both the success and failure paths, every call not already cancelled is cancelled
            // and the pool is stopped with shutdownNow, which interrupts probes still running.
            synchronized (calls) {
                for (Call call : calls) {
                    try {
                        if (!call.isCanceled()) {
                            call.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            executor.shutdownNow();
        }
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                // Tells the job scheduler the job is finished and should not be rescheduled.
                JobParameters params = (JobParameters) payload;
                int i = JobInfoSchedulerService.j;
                ((JobInfoSchedulerService) owner).jobFinished(params, false);
                return;
            }
            case 1: {
                ReportQueue queue = (ReportQueue) this.owner;
                CountDownLatch latch = (CountDownLatch) this.payload;
                // Uploads the queue's transport context raised to HIGHEST priority with attempt
                // number 1. Any exception is swallowed so the latch below is always counted down
                // and the waiting thread is released.
                try {
                    TransportContext context = ((TransportContext) queue.transport.transportContext).withPriority(Priority.HIGHEST);
                    TransportRuntime.getInstance().uploader.uploadEvents(context, 1);
                } catch (Exception e) {
                }
                latch.countDown();
                return;
            }
            case 2: {
                io.sentry.k_2 target = (io.sentry.k_2) owner;
                j4_2 session = (j4_2) payload;
                target.j(session);
                return;
            }
            case 3: {
                Hub hub = (Hub) this.owner;
                ((ISentryExecutorService) this.payload).close(hub.options.getShutdownTimeoutMillis());
                return;
            }
            case 4: {
                SpotlightIntegration integration = (SpotlightIntegration) owner;
                final SentryEnvelope envelope = (SentryEnvelope) payload;
                try {
                    SentryOptions sentryOptions = integration.options;
                    if (sentryOptions == null) {
                        // Null options throw here and are then logged by the outer catch as a
                        // connection error.
                        throw new IllegalArgumentException("SentryOptions are required to send envelopes.");
                    }
                    String spotlightConnectionUrl = sentryOptions.getSpotlightConnectionUrl();
                    if (spotlightConnectionUrl == null) {
                        spotlightConnectionUrl = "http://localhost:8969";
                        if (io.sentry.util.e_2.isAndroid) {
                            spotlightConnectionUrl = "http://10.0.2.2:8969";
                        }
                        spotlightConnectionUrl = spotlightConnectionUrl + "/stream";
                    } else {
                        spotlightConnectionUrl = integration.options.getSpotlightConnectionUrl();
                    }
                    final HttpURLConnection connection = SpotlightIntegration.createConnection(spotlightConnectionUrl);
                    // The envelope is gzip-compressed as it is serialized. try-with-resources
                    // closes the gzip stream first, which writes its trailer, then the raw stream.
                    try (OutputStream outputStream = connection.getOutputStream();
                            OutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
                        integration.options.getSerializer().serialize(envelope, gzipOutputStream);
                    } catch (Throwable th) {
                        integration.logger.log(SentryLevel.ERROR,
                                "An exception occurred while submitting the envelope to the Sentry server.", th);
                    } finally {
                        // The response code is read in finally so it is logged even after a
                        // serialization error. An IOException from reading it is caught by the
                        // outer catch.
                        int responseCode = connection.getResponseCode();
                        integration.logger.log(SentryLevel.DEBUG, "Envelope sent to spotlight: %d", new Object[]{responseCode});
                        SpotlightIntegration.closeAndDisconnect(connection);
                    }
                } catch (Exception e) {
                    integration.logger.log(SentryLevel.ERROR, "An exception occurred while creating the connection to spotlight.", e);
                }
                return;
            }
            case 5:
                ActivityLifecycleIntegration.e((io.sentry.p0_2) owner, (io.sentry.p0_2) payload);
                return;
            case 6: {
                AnrIntegration anrIntegration = (AnrIntegration) owner;
                SentryAndroidOptions sentryAndroidOptions = (SentryAndroidOptions) payload;
                // The flag is checked under the same lock that guards the call, so the test and
                // register(...) happen as one step for anyone else holding that lock.
                synchronized (anrIntegration.lock) {
                    if (!anrIntegration.registered) {
                        anrIntegration.register(sentryAndroidOptions);
                    }
                }
                return;
            }
            case 7: {
                PhoneStateBreadcrumbsIntegration phoneStateBreadcrumbsIntegration = (PhoneStateBreadcrumbsIntegration) owner;
                SentryOptions options = (SentryOptions) payload;
                // Same check-and-register under the integration's lock as case 6, so the flag test
                // and register act as one step for others holding that lock.
                synchronized (phoneStateBreadcrumbsIntegration.lock) {
                    if (!phoneStateBreadcrumbsIntegration.registered) {
                        phoneStateBreadcrumbsIntegration.register(options);
                    }
                }
                return;
            }
            case 8: {
                PerformanceActivityCallbacks callbacks = (PerformanceActivityCallbacks) owner;
                AtomicBoolean atomicBoolean = (AtomicBoolean) payload;
                // compareAndSet lets only the first run that shares this flag stop the two
                // app-start timers and unregister the callbacks; later runs do nothing.
                if (atomicBoolean.compareAndSet(false, true)) {
                    SentryPerformanceProvider sentryPerformanceProvider = callbacks.provider;
                    synchronized (sentryPerformanceProvider) {
                        io.sentry.android.core.performance.AppStartMetrics metrics = io.sentry.android.core.performance.AppStartMetrics.getInstance();
                        metrics.m.stop();
                        metrics.l.stop();
                        Application application = sentryPerformanceProvider.application;
                        // Unregistering is skipped when either the application or the stored
                        // callbacks are null; the timers are stopped either way.
                        if (application != null) {
                            PerformanceActivityCallbacks registeredCallbacks = sentryPerformanceProvider.activityCallbacks;
                            if (registeredCallbacks != null) {
                                application.unregisterActivityLifecycleCallbacks(registeredCallbacks);
                            }
                        }
                    }
                }
                return;
            }
            case 9: {
                SystemEventsBreadcrumbsIntegration systemEventsBreadcrumbsIntegration = (SystemEventsBreadcrumbsIntegration) owner;
                SentryAndroidOptions options = (SentryAndroidOptions) payload;
                // Same locked check-and-register pattern as cases 6 and 7.
                synchronized (systemEventsBreadcrumbsIntegration.lock) {
                    if (!systemEventsBreadcrumbsIntegration.registered) {
                        systemEventsBreadcrumbsIntegration.register(options);
                    }
                }
                return;
            }
            case 10: {
                TempSensorBreadcrumbsIntegration tempSensorBreadcrumbsIntegration = (TempSensorBreadcrumbsIntegration) owner;
                SentryOptions options = (SentryOptions) payload;
                // Same locked check-and-register pattern as the other breadcrumb integrations.
                synchronized (tempSensorBreadcrumbsIntegration.lock) {
                    if (!tempSensorBreadcrumbsIntegration.registered) {
                        tempSensorBreadcrumbsIntegration.register(options);
                    }
                }
                return;
            }
            case 11: {
                io.sentry.android.core.internal.util.SentryFrameMetricsCollector collector = (io.sentry.android.core.internal.util.SentryFrameMetricsCollector) owner;
                ILogger logger = (ILogger) payload;
                try {
                    // Choreographer.getInstance needs a thread with a Looper. On failure the error
                    // is logged and the collector's choreographer field is left as it was.
                    collector.choreographer = Choreographer.getInstance();
                } catch (Throwable th) {
                    logger.log(SentryLevel.ERROR, "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.", th);
                }
                return;
            }
            case 12: {
                TaskRunnable2 capturer = (TaskRunnable2) owner;
                SentryOptions options = (SentryOptions) payload;
                try {
                    // Any Throwable from the wrapped task is logged through the options' logger
                    // instead of escaping the thread. Case 13 does the same with a different
                    // message.
                    capturer.run();
                    return;
                } catch (Throwable th) {
                    options.getLogger().log(SentryLevel.ERROR, "Failed to execute task WindowRecorder.capture", th);
                    return;
                }
            }
            case 13: {
                TaskRunnable2 task = (TaskRunnable2) owner;
                final SentryOptions options = (SentryOptions) payload;
                try {
                    task.run();
                    return;
                } catch (Throwable th) {
                    options.getLogger().log(SentryLevel.ERROR, "Failed to execute task ReplayIntegration.finalize_previous_replay", th);
                    return;
                }
            }
            case 14: {
                // Cases 14 to 17 and case 20 each write one scope value to the cache under a fixed
                // file name.
                io.sentry.cache.e_2 observer = (io.sentry.cache.e_2) owner;
                User userToSerialize = (User) payload;
                observer.store(userToSerialize, "user.json");
                return;
            }
            case 15: {
                io.sentry.cache.e_2 observer = (io.sentry.cache.e_2) owner;
                observer.store((java.util.Map) payload, "tags.json");
                return;
            }
            case 16: {
                io.sentry.cache.e_2 observer = (io.sentry.cache.e_2) owner;
                observer.store((java.util.Collection) payload, "breadcrumbs.json");
                return;
            }
            case 17: {
                io.sentry.cache.e_2 observer = (io.sentry.cache.e_2) owner;
                observer.store((SentryId) payload, "replay.json");
                return;
            }
            case 18: {
                io.sentry.cache.e_2 observer = (io.sentry.cache.e_2) owner;
                String transactionId = (String) payload;
                // A null id is never written. Instead a_2.delete is called with the ".scope-cache"
                // folder and the file name.
                if (transactionId == null) {
                    io.sentry.cache.a_2.delete(observer.options, ".scope-cache", "transaction.json");
                    return;
                } else {
                    observer.store(transactionId, "transaction.json");
                    return;
                }
            }
            case 19: {
                final io.sentry.cache.e_2 cache = (io.sentry.cache.e_2) owner;
                Runnable task = (Runnable) payload;
                // Wraps any serialization job so that its failure is logged instead of thrown.
                try {
                    task.run();
                    return;
                } catch (Throwable th) {
                    cache.options.getLogger().log(SentryLevel.ERROR, "Serialization task failed", th);
                    return;
                }
            }
            case 20: {
                io.sentry.cache.e_2 cache = (io.sentry.cache.e_2) owner;
                io.sentry.protocol.Contexts contexts = (io.sentry.protocol.Contexts) payload;
                cache.store(contexts, "contexts.json");
                return;
            }
            case 21: {
                MainActivity activity = (MainActivity) owner;
                Intent intent = (Intent) payload;
                // A missing status extra gives -1, which is mapped through TunnelStatus.fromCode.
                // The branches below test only the mapped value.
                int rawStatus = intent.getIntExtra("status", -1);
                int uiStatus = TunnelStatus.fromCode(rawStatus);
                SentryLogcatAdapter.d("MainActivity", "VPN broadcast: status=" + TunnelStatus.name(uiStatus) + " socks_port=" + intent.getIntExtra("socks_port", -1));
                activity.setVpnStatus(uiStatus, TargetScope.APP);
                // Status 1 clears the proxy setting by passing null and resets proxyActive.
                if (uiStatus == 1) {
                    activity.handleSetProxy("set_proxy", null);
                    activity.proxyActive = false;
                }
                if (uiStatus == 3) {
                    String host = intent.getStringExtra("socks_host");
                    int port = intent.getIntExtra("socks_port", -1);
                    if (host == null || host.isEmpty()) host = "127.0.0.1";
                    if (port > 0) {
                        try {
                            activity.handleSetProxy("set_proxy", new org.json.JSONObject()
                                    .put("link", "socks://" + host + ":" + port));
                            if (!activity.proxyActive) {
                                activity.proxyActive = true;
                            }
                            // Starts a ProxyTask for the same host and port, with 1 as its last
                            // argument, on its own thread.
                            new Thread(new ProxyTask(activity, host, port, 1)).start();
                        } catch (org.json.JSONException e) {
                        }
                    }
                    activity.fetchConnectionInfo(null);
                }
                // The pending start is taken and cleared before posting, so it runs once, 1000 ms
                // later, on the main handler.
                if (uiStatus == 1 && activity.pendingStart != null) {
                    SentryLogcatAdapter.d(
                        "MainActivity",
                        "Pending start request found, scheduling execution in 1000ms..."
                    );
                    app.vbox.VpnStartTask pendingStart = activity.pendingStart;
                    activity.pendingStart = null;
                    activity.mainHandler.postDelayed(new TaskRunnable2(11, pendingStart), 1000L);
                }
                return;
            }
            case 22: {
                final ConnectActivity activity = (ConnectActivity) owner;
                // Logs the failure, reports the disconnection, then clears state and finishes the
                // activity.
                ConnectActivity.logError("Ошибка при запуске туннеля (legacy)", (Throwable) payload);
                ConnectActivity.notifyVpnDisconnected();
                activity.clearStateAndFinish();
                return;
            }
            case 23:
                raceMirrors();
                return;
            case 24: {
                String[] results = (String[]) owner;
                CountDownLatch latch = (CountDownLatch) payload;
                int status = VpnTunnelService.statusCode;
                try {
                    String json;
                    try {
                        // Falls back to "{}" if fetching or converting the results throws, so
                        // results[0] still gets a JSON string. The latch is counted down in
                        // finally either way.
                        json = UnifiedXrayManager.getInstance()
                                .getObservatoryServerResults().toString();
                    } catch (Exception e) {
                        SentryLogcatAdapter.w("VpnTunnelService", "getObservatoryServerResultsJson", e);
                        json = "{}";
                    }
                    results[0] = json;
                    return;
                } finally {
                    latch.countDown();
                }
            }
            case 25: {
                VpnTunnelService service = (VpnTunnelService) owner;
                CountDownLatch latch = (CountDownLatch) payload;
                int stopStatus = VpnTunnelService.statusCode;
                try {
                    // After stopping Xray, a SYNC_STATE intent is sent to XrayCoreService. The
                    // latch is released in finally even if either step throws, so the waiting
                    // caller is not left blocked.
                    UnifiedXrayManager.getInstance().stopXray();
                    android.content.Intent listenerStop = new android.content.Intent(
                            service.getApplicationContext(), XrayCoreService.class);
                    listenerStop.setAction("ms.f2p.vbox.XrayCore.SYNC_STATE");
                    service.getApplicationContext().startService(listenerStop);
                } finally {
                    latch.countDown();
                }
                return;
            }
            case 26: {
                OptionalProvider provider = (OptionalProvider) owner;
                Provider value = (Provider) payload;
                // Only a provider still holding EMPTY_PROVIDER may be set; a second call throws.
                if (provider.delegate != OptionalProvider.EMPTY_PROVIDER) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                DeferredHandler handler;
                // The handler is taken and cleared and the delegate is set under the lock. handle
                // is then called after the lock is released.
                synchronized (provider) {
                    handler = provider.handler;
                    provider.handler = null;
                    provider.delegate = value;
                }
                handler.handle(value);
                return;
            }
            case 27: {
                LazySet lazySet = (LazySet) owner;
                Provider provider = (Provider) payload;
                synchronized (lazySet) {
                    // While values is null, providers are queued for later. Once values exists,
                    // the provider is resolved at once with get() and its result is added.
                    if (lazySet.values == null) {
                        lazySet.providers.add(provider);
                    } else {
                        lazySet.values.add(provider.get());
                    }
                }
                return;
            }
            case 28: {
                CustomThreadFactory factory = (CustomThreadFactory) owner;
                Runnable runnable = (Runnable) payload;
                // Thread priority and StrictMode policy both apply to the calling thread, so they
                // are set here, on the new thread, before the task runs. The policy is set only
                // when one is configured.
                android.os.Process.setThreadPriority(factory.threadPriority);
                StrictMode.ThreadPolicy policy = factory.threadPolicy;
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy);
                }
                runnable.run();
                return;
            }
            default: {
                Callable callable = (Callable) owner;
                ResultFuture future = (ResultFuture) ((WorkItem) payload).future;
                // Completes the work item's future with the Callable's result, or fails it with
                // the thrown Exception. Errors are not caught and leave run().
                try {
                    Object result = callable.call();
                    future.complete(result);
                    return;
                } catch (Exception e) {
                    future.fail(e);
                    return;
                }
            }
        }
    }

    /**
     * Sets the same three fields with type last; the first argument is discarded.
     */
    public TaskRunnable(Object ignored, Object owner, Object payload, int type) {
        this.type = type;
        this.owner = owner;
        this.payload = payload;
    }

}
