/*
 * Runs latency tests for a list of servers through a unified Xray instance hosted by a bound VPN
 * tunnel service. addTasks resets the counters and queues one ServerEntry per usable server. It
 * then binds the service and, unless the service is already running, loads a server-test profile,
 * reconnecting once after a dead binder, before calling startWorker. runTestsViaPorts asks the
 * service for each server's local port and runs a ServerTestTask per port on a bounded pool.
 * Results stream to resultSink in RAM-sized batches while progressListener is updated.
 * restoreUnifiedAfterServerTest reloads the full profile; all of this state lives in one shared
 * singleton.
 */
package app.vbox;

import android.app.ActivityManager;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.PowerManager;
import android.os.RemoteException;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import storage.ServerCache;
import app.tasks.ContextCallback;
import app.tasks.TaskRunnable2;
import runtime.AppRuntime;

public final class ServerTestManager {
    /**
     * Lazily created by getInstance, so every caller shares one manager and therefore one queue
     * and one set of counters.
     */
    public static ServerTestManager instance;
    public ActivityCallback resultSink;
    public String reportKey;
    public String userIp;
    public ServiceStopper stopTask;
    /**
     * Optional. When set, it receives the completed, total and failed counts after each no-port
     * failure recorded in runTestsViaPorts.
     */
    public ContextCallback progressListener = null;
    public final ConcurrentLinkedQueue<ServerEntry> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Guards startWorker so that no further worker is started while this stays true.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Number of entries queued by the last addTasks; it is the denominator reported to
     * progressListener.
     */
    public int taskCount = 0;
    public final AtomicInteger completedCount = new AtomicInteger(0);
    public final AtomicInteger failedCount = new AtomicInteger(0);
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Serialized server array from the last addTasks that queued anything. It is reused to
     * re-ensure the test profile and as a fallback when restoring.
     */
    public volatile String lastServersJson = null;
    /**
     * True only after ensureUnifiedXray succeeded for the current batch; it is cleared at the
     * start of addTasks.
     */
    public volatile boolean unifiedReady = false;
    /**
     * Set by ensureUnifiedXray when its remote call failed with a dead binder, so callers know to
     * reconnect and retry once.
     */
    public boolean vpnDied = false;

    /**
     * A call into a killed service process may fail with DeadObjectException directly or wrapped
     * as the cause, so both are checked.
     */
    public static boolean isDeadObject(RemoteException remoteException) {
        if (remoteException instanceof DeadObjectException) {
            return true;
        }
        return remoteException.getCause() instanceof DeadObjectException;
    }

    public static synchronized ServerTestManager getInstance() {
        ServerTestManager serverTestManager;
        synchronized (ServerTestManager.class) {
            if (instance == null) {
                instance = new ServerTestManager();
            }
            serverTestManager = instance;
        }
        return serverTestManager;
    }

    /**
     * Validates a probe response by the shape of its URL. A non-2xx response always throws. URLs
     * containing cdn-cgi/trace need loc= in the body. URLs matching the ip-check patterns (/ip,
     * /user/ or the ipcheck host) need a JSON object with a non-empty ip, either at top level or
     * under data, so {"data":{"ip":"x"}} passes. Any other URL only needs a non-blank body.
     */
    public static void validateIpResponse(String url, Response httpResponse, String body) throws IOException {
        boolean valid = false;
        if (!httpResponse.isSuccessful()) {
            throw new IOException("HTTP " + httpResponse.code());
        }
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.contains("cdn-cgi/trace")) {
            if (body == null || !body.contains("loc=")) {
                throw new IOException("cdn-cgi/trace response missing loc=");
            }
        } else if (lowerUrl.contains("ipcheck.example") || lowerUrl.contains("/ip") || lowerUrl.contains("/user/")) {
            if (body != null) {
                String trimmed = body.trim();
                // Only bodies that look like a JSON object are parsed. A parse error leaves valid
                // false and falls through to the throw.
                if (trimmed.length() >= 2 && trimmed.startsWith("{")) {
                    try {
                        JSONObject json = new JSONObject(trimmed);
                        if (!json.optString("ip", "").isEmpty()) {
                            valid = true;
                        } else {
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                valid = !data.optString("ip", "").isEmpty();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
            if (!valid) {
                throw new IOException("invalid or incomplete ipcheck ip response");
            }
        } else if (body == null || body.trim().isEmpty()) {
            throw new IOException("empty response body");
        }
    }

    /**
     * Replaces rather than appends: the queue and counters are reset first, so pending entries
     * from an earlier call are discarded.
     */
    public final void addTasks(Context context, JSONArray servers, String testUrl, int batchSize) {
        this.unifiedReady = false;
        if (batchSize > 0) {
            int max = Math.max(batchSize, 10);
            Math.min(max, 50);
        }
        this.taskQueue.clear();
        this.completedCount.set(0);
        this.failedCount.set(0);
        this.taskCount = 0;
        // Each element may be a JSON object with a link and an optional id, or a bare string used
        // as its own id. For objects, an empty id falls back to the link. Objects without a link
        // and elements of other types are skipped, and an element that throws is logged without
        // stopping the loop.
        for (int index = 0; index < servers.length(); index++) {
            try {
                Object item = servers.get(index);
                if (item instanceof JSONObject) {
                    JSONObject server = (JSONObject) item;
                    String link = server.optString("link");
                    String id = server.optString("id");
                    if (id == null || id.isEmpty()) {
                        id = link;
                    }
                    if (link == null || link.isEmpty()) {
                        SentryLogcatAdapter.w("ServerTestManager", "Skipping task with empty link at index " + index);
                    } else {
                        this.taskQueue.offer(new ServerEntry(id, testUrl));
                        SentryLogcatAdapter.d("ServerTestManager", "Added task: link=" + link.substring(0, Math.min(50, link.length())) + "..., id=" + id);
                    }
                } else if (item instanceof String) {
                    String entry = (String) item;
                    this.taskQueue.offer(new ServerEntry(entry, testUrl));
                    SentryLogcatAdapter.d("ServerTestManager", "Added task (string): link=" + entry.substring(0, Math.min(50, entry.length())) + "..., id=" + entry);
                }
            } catch (Exception e) {
                SentryLogcatAdapter.e("ServerTestManager", "Error adding task at index " + index + ": " + e.getMessage(), e);
            }
        }
        this.taskCount = this.taskQueue.size();
        SentryLogcatAdapter.d("ServerTestManager", "Added " + this.taskCount + " tasks to queue");
        // With nothing queued, the method returns before binding the service or starting a worker,
        // and lastServersJson keeps its previous value.
        if (this.taskCount == 0) {
            SentryLogcatAdapter.w("ServerTestManager", "No tasks to process! Queue is empty.");
            return;
        }
        try {
            this.lastServersJson = servers.toString();
        } catch (Exception ignored) {
            this.lastServersJson = null;
        }
        if (context != null) {
            // Binds with the application context, then waits up to 15 s. A timeout is only logged;
            // the later reads of the service simply find null.
            AppRuntime.getInstance().bind(context.getApplicationContext());
        }
        if (!AppRuntime.getInstance().awaitBound(15000L)) {
            SentryLogcatAdapter.w("ServerTestManager", "VpnTunnelService not bound in time; unified Xray may be unavailable");
        }
        boolean unifiedRunning = false;
        try {
            IVpnTunnelService service = AppRuntime.getInstance().service;
            // If the tunnel is already running, tests use it as it is without loading the test
            // profile, and unifiedReady stays false.
            if (service != null && service.isRunning()) {
                unifiedRunning = true;
            }
        } catch (RemoteException e) {
            // A dead binder triggers one reconnect and a single re-check if the rebind completes
            // within 12 s. Other remote errors leave unifiedRunning false.
            if (isDeadObject(e)) {
                AppRuntime.getInstance().reconnect();
                if (AppRuntime.getInstance().awaitBound(12000L)) {
                    try {
                        IVpnTunnelService service = AppRuntime.getInstance().service;
                        if (service != null && service.isRunning()) {
                            unifiedRunning = true;
                        }
                    } catch (RemoteException ignored) {
                    }
                }
            }
        }
        if (unifiedRunning) {
            SentryLogcatAdapter.i("ServerTestManager", "addTasks: unified already running, start tests without profile switch");
            startWorker();
            return;
        }
        boolean ensured = ensureUnifiedXray(servers);
        // vpnDied is reset inside ensureUnifiedXray, so it reflects only this attempt. One retry
        // is made, and only after the rebind completes.
        if (!ensured && this.vpnDied) {
            SentryLogcatAdapter.w("ServerTestManager", "ensureUnifiedXray: reconnect :vpn and retry once after dead binder");
            AppRuntime.getInstance().reconnect();
            if (AppRuntime.getInstance().awaitBound(12000L)) {
                ensured = ensureUnifiedXray(servers);
            }
        }
        if (ensured) {
            this.unifiedReady = true;
        } else {
            SentryLogcatAdapter.w("ServerTestManager", "addTasks: ensureUnifiedXray failed, continue with current instance state");
        }
        // The worker is started even when ensuring failed, so tests proceed with whatever ports
        // the service currently has mapped.
        startWorker();
    }

    /**
     * Makes sure the service has a port for at least one of the given servers. If none are mapped,
     * it re-ensures the test profile from lastServersJson, using the same one-shot dead-binder
     * retry as addTasks. It then polls up to 16 times every 250 ms, about 4 s, and returns as soon
     * as any server has a port. It never throws; the outcome is only logged.
     */
    public final void prepareUnifiedPortsForTests(ArrayList<ServerEntry> servers) {
        int mapped = countMappedPorts(AppRuntime.getInstance().service, servers);
        if (mapped > 0) {
            SentryLogcatAdapter.i("ServerTestManager", "prepareUnifiedPortsForTests: mapped=" + mapped + "/" + servers.size() + " (reuse current unified)");
            return;
        }
        SentryLogcatAdapter.w("ServerTestManager", "prepareUnifiedPortsForTests: mapped=0, try re-ensure once");
        JSONArray serverTestServersArray = null;
        try {
            String json = this.lastServersJson;
            if (json != null && !json.isEmpty()) {
                serverTestServersArray = new JSONArray(json);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.w("ServerTestManager", "getLastServerTestServersArray", e);
        }
        if (serverTestServersArray != null) {
            boolean ensured = ensureUnifiedXray(serverTestServersArray);
            if (!ensured && this.vpnDied) {
                AppRuntime.getInstance().reconnect();
                if (AppRuntime.getInstance().awaitBound(12000L)) {
                    ensured = ensureUnifiedXray(serverTestServersArray);
                }
            }
            if (ensured) {
                this.unifiedReady = true;
            }
            SentryLogcatAdapter.i("ServerTestManager", "prepareUnifiedPortsForTests: re-ensure result=" + ensured);
        }
        for (int i = 0; i < 16; i++) {
            int mapped2 = countMappedPorts(AppRuntime.getInstance().service, servers);
            if (mapped2 > 0) {
                SentryLogcatAdapter.i("ServerTestManager", "prepareUnifiedPortsForTests: mapped after wait=" + mapped2 + "/" + servers.size());
                return;
            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag and stops polling early.
                Thread.currentThread().interrupt();
                break;
            }
        }
        SentryLogcatAdapter.w("ServerTestManager", "prepareUnifiedPortsForTests: still mapped=0 after re-ensure/wait");
    }

    /**
     * getAndSet makes a concurrent or repeated call return at once. The wake lock, if one was
     * assigned, is acquired with a 600000 ms (10 minute) timeout so it expires on its own.
     */
    public final void startWorker() {
        if (this.running.getAndSet(true)) {
            return;
        }
        if (this.wakeLock != null) {
            this.wakeLock.acquire(600000L);
        }
        new Thread(new TaskRunnable2(15, this)).start();
    }

    /**
     * Reporting is off while reportKey is null or empty. Otherwise the report runs on the cached
     * executor, so the caller does not wait for it.
     */
    public final void reportPing(long time, String id, boolean isFailed) {
        if (this.reportKey == null || this.reportKey.isEmpty()) {
            return;
        }
        this.executor.submit(new PingReporter(this, id, isFailed, time));
    }

    /**
     * Takes the server list from ServerCache and falls back to lastServersJson. It passes that
     * list to ensureXrayRunning as is, not wrapped in the vpnboxServerTest object that
     * ensureUnifiedXray sends. It needs an application context and a bind within 15 s; every
     * failure is logged and swallowed.
     */
    public final void restoreUnifiedAfterServerTest() {
        Context context = App.getAppContext();
        if (context != null) {
            String serversJson = ServerCache.getCachedServers(context.getApplicationContext());
            if (serversJson == null || serversJson.isEmpty()) {
                serversJson = this.lastServersJson;
            }
            if (serversJson == null || serversJson.isEmpty()) {
                SentryLogcatAdapter.w("ServerTestManager", "restoreUnifiedAfterServerTest: no cached servers, skip restore");
                return;
            }
            try {
                AppRuntime.getInstance().bind(context.getApplicationContext());
                if (!AppRuntime.getInstance().awaitBound(15000L)) {
                    SentryLogcatAdapter.w("ServerTestManager", "restoreUnifiedAfterServerTest: VpnTunnelService not bound");
                    return;
                }
                IVpnTunnelService service = AppRuntime.getInstance().service;
                if (service != null) {
                    service.ensureXrayRunning(serversJson);
                    SentryLogcatAdapter.i("ServerTestManager", "restoreUnifiedAfterServerTest: OK (full unified profile)");
                }
            } catch (Exception e) {
                SentryLogcatAdapter.w("ServerTestManager", "restoreUnifiedAfterServerTest", e);
            }
        }
    }

    /**
     * Blocks the calling thread until every server reports or 5 minutes pass. Servers without a
     * port are recorded as failures inline. The rest run as ServerTestTask jobs that share the
     * batch, lock, counters and latch. Leftover results are flushed after the wait, then timing
     * totals are logged.
     */
    public final void runTestsViaPorts(ArrayList<ServerEntry> servers) {
        int batchSize;
        System.gc();
        long startMs = System.currentTimeMillis();
        AtomicInteger errors = new AtomicInteger(0);
        AtomicInteger batchesSent = new AtomicInteger(0);
        IVpnTunnelService service = AppRuntime.getInstance().service;
        if (service != null) {
            try {
                // A cheap call used only to detect a dead binder before the per-server port
                // lookups. On that failure the service is rebound, or set to null if the rebind
                // takes over 12 s, which turns every server into a no-port failure.
                service.isRunning();
            } catch (RemoteException e) {
                if (isDeadObject(e)) {
                    SentryLogcatAdapter.w("ServerTestManager", "runTestsViaPorts: binder dead before getPort, reconnecting", e);
                    AppRuntime.getInstance().reconnect();
                    service = AppRuntime.getInstance().awaitBound(12000L) ? AppRuntime.getInstance().service : null;
                } else {
                    SentryLogcatAdapter.e("ServerTestManager", "runTestsViaPorts: isUnifiedRunning ping", e);
                }
            }
        }
        // Results batch size depends on the device's total RAM
        try {
            Context context = App.getAppContext();
            if (context != null) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager == null) {
                    batchSize = 5;
                } else {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    // Whole GiB, truncated: a device reporting 3.8e9 bytes gives 3, so the batch
                    // size is 5. The mapping is 5 or more gives 1, 4 gives 3, 2 to 3 gives 5, and
                    // under 2 gives 10. More RAM means smaller, more frequent batches.
                    long totalGb = memoryInfo.totalMem / 1073741824;
                    if (totalGb >= 5) {
                        batchSize = 1;
                    } else if (totalGb >= 4) {
                        batchSize = 3;
                    } else {
                        batchSize = totalGb < 2 ? 10 : 5;
                    }
                }
            } else {
                batchSize = 5;
            }
        } catch (Exception e) {
            SentryLogcatAdapter.w("ServerTestManager", "getResultsBatchSizeByRam failed, using 5", e);
            batchSize = 5;
        }
        Object batchLock = new Object();
        // A one-element array, so the current batch can be replaced with a fresh object from
        // inside the tasks; the loop swaps it only while holding batchLock.
        JSONObject[] batch = {new JSONObject()};
        // Counted down once per server, whether it failed here or finished in a task.
        CountDownLatch done = new CountDownLatch(servers.size());
        // Up to 32 concurrent tests; fewer servers mean fewer threads.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(servers.size(), 32));
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(10L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(15L, TimeUnit.SECONDS);
        OkHttpClient httpClient = clientBuilder.build();
        for (ServerEntry server : servers) {
            int port;
            if (service != null) {
                try {
                    port = service.getPortForServerId(server.id);
                } catch (RemoteException e) {
                    SentryLogcatAdapter.e("ServerTestManager", "getPortForServerId IPC", e);
                    port = -1;
                }
            } else {
                port = -1;
            }
            // A negative port means the service has no mapping for this id or could not be asked.
            // The result is {time: null, error} and counts toward errors.
            if (port < 0) {
                errors.incrementAndGet();
                try {
                    JSONObject result = new JSONObject();
                    result.put("time", JSONObject.NULL);
                    result.put("error", "no port for server");
                    reportPing(-1L, server.id, true);
                    if (this.resultSink != null) {
                        synchronized (batchLock) {
                            batch[0].put(server.id, result);
                            // Flushes once the batch holds batchSize entries; with a batch size of
                            // 1, every result is sent immediately.
                            if (batch[0].length() >= batchSize) {
                                JSONObject batchJson = new JSONObject();
                                batchJson.put("servers", batch[0]);
                                this.resultSink.sendServerTestResults(batchJson);
                                batchesSent.incrementAndGet();
                                batch[0] = new JSONObject();
                            }
                        }
                    }
                } catch (Exception e) {
                    SentryLogcatAdapter.e("ServerTestManager", "Error adding result for " + server.id, e);
                }
                this.completedCount.incrementAndGet();
                if (this.progressListener != null) {
                    this.progressListener.onProgress(this.completedCount.get(), this.taskCount, this.failedCount.get());
                }
                done.countDown();
            } else {
                pool.submit(new ServerTestTask(this, httpClient, port, server, errors, batchLock, batch, batchSize, batchesSent, done));
            }
        }
        try {
            // The wait is bounded; on timeout the method carries on with whatever results have
            // arrived.
            done.await(5L, TimeUnit.MINUTES);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            SentryLogcatAdapter.w("ServerTestManager", "runTestsViaPorts interrupted");
        }
        // shutdown lets queued tasks finish but accepts no new ones. The HTTP client's dispatcher
        // threads and idle connections are released as well.
        pool.shutdown();
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        // Sends the final partial batch, which holds fewer than batchSize entries.
        if (this.resultSink != null && batch[0].length() > 0) {
            try {
                JSONObject batchJson = new JSONObject();
                batchJson.put("servers", batch[0]);
                this.resultSink.sendServerTestResults(batchJson);
                batchesSent.incrementAndGet();
            } catch (Exception e) {
                SentryLogcatAdapter.e("ServerTestManager", "Error sending remaining results", e);
            }
        }
        long durationMs = System.currentTimeMillis() - startMs;
        Context context = App.getAppContext();
        int serverCount = servers.size();
        int errorCount = errors.get();
        int batchCount = batchesSent.get();
        if (context != null) {
            try {
                SentryLogcatAdapter.i("ResourceUsage", "ping_run servers=" + serverCount + " duration_ms=" + durationMs + " errors=" + errorCount + " batches_sent=" + batchCount);
            } catch (Throwable e) {
                SentryLogcatAdapter.w("ResourceUsage", "logPingRunToFile failed: " + e.getMessage());
            }
        }
        SentryLogcatAdapter.d("ServerTestManager", "runTestsViaPorts completed: " + servers.size() + " servers, duration_ms=" + durationMs + ", errors=" + errors.get());
        System.gc();
    }

    /**
     * Counts servers with a non-negative port. Null or empty ids are skipped, and an ordinary
     * remote error skips that server. A dead binder stops the scan and returns the partial count.
     */
    public static int countMappedPorts(IVpnTunnelService service, ArrayList<ServerEntry> servers) {
        int mapped = 0;
        if (service == null || servers.isEmpty()) {
            return 0;
        }
        for (ServerEntry server : servers) {
            if (server != null && server.id != null && !server.id.isEmpty()) {
                try {
                    if (service.getPortForServerId(server.id) >= 0) {
                        mapped++;
                    }
                } catch (RemoteException e) {
                    if (isDeadObject(e)) {
                        return mapped;
                    }
                    SentryLogcatAdapter.w("ServerTestManager", "countMappedPorts getPortForServerId", e);
                }
            }
        }
        return mapped;
    }

    /**
     * Wraps the servers as {vpnboxServerTest: true, servers: [...]} and returns the service's own
     * result. vpnDied is reset on entry and set only when the remote call fails with a dead
     * binder. A null service or a JSON error returns false without setting it.
     */
    public final boolean ensureUnifiedXray(JSONArray servers) {
        this.vpnDied = false;
        IVpnTunnelService service = AppRuntime.getInstance().service;
        if (service == null) {
            return false;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("vpnboxServerTest", true);
            request.put("servers", servers);
            SentryLogcatAdapter.i("ServerTestManager", "ensureUnifiedXray with server-test profile (no observatory, balancer as plain outbound)");
            return service.ensureXrayRunning(request.toString());
        } catch (JSONException e) {
            SentryLogcatAdapter.e("ServerTestManager", "wrap server test json", e);
            return false;
        } catch (RemoteException e) {
            if (isDeadObject(e)) {
                this.vpnDied = true;
                SentryLogcatAdapter.w("ServerTestManager", "ensureUnifiedXray IPC (VPN process died)", e);
                return false;
            }
            SentryLogcatAdapter.e("ServerTestManager", "ensureUnifiedXray IPC", e);
            return false;
        }
    }
}
