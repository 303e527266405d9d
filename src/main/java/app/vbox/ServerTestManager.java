package app.vbox;

import android.app.ActivityManager;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.PowerManager;
import android.os.RemoteException;

import io.sentry.android.core.b0_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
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
    public static ServerTestManager instance;
    public ActivityCallback resultSink;
    public String reportKey;
    public String userIp;
    public ServiceStopper stopTask;
    public ContextCallback progressListener = null;
    public final ConcurrentLinkedQueue<ServerEntry> taskQueue = new ConcurrentLinkedQueue<>();
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public int taskCount = 0;
    public final AtomicInteger completedCount = new AtomicInteger(0);
    public final AtomicInteger failedCount = new AtomicInteger(0);
    public PowerManager.WakeLock wakeLock = null;
    public volatile String lastServersJson = null;
    public volatile boolean unifiedReady = false;
    public boolean vpnDied = false;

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

    public static void validateIpResponse(String str, Response httpResponse, String str2) throws IOException {
        boolean z = false;
        if (!httpResponse.isSuccessful()) {
            throw new IOException("HTTP " + httpResponse.code());
        }
        String lowerCase = str.toLowerCase();
        if (lowerCase.contains("cdn-cgi/trace")) {
            if (str2 == null || !str2.contains("loc=")) {
                throw new IOException("cdn-cgi/trace response missing loc=");
            }
        } else if (lowerCase.contains("ipcheck.example") || lowerCase.contains("/ip") || lowerCase.contains("/user/")) {
            if (str2 != null) {
                String trim = str2.trim();
                if (trim.length() >= 2 && trim.startsWith("{")) {
                    try {
                        JSONObject jSONObject = new JSONObject(trim);
                        if (!jSONObject.optString("ip", "").isEmpty()) {
                            z = true;
                        } else {
                            JSONObject optJSONObject = jSONObject.optJSONObject("data");
                            if (optJSONObject != null) {
                                z = !optJSONObject.optString("ip", "").isEmpty();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
            if (!z) {
                throw new IOException("invalid or incomplete ipcheck ip response");
            }
        } else if (str2 == null || str2.trim().isEmpty()) {
            throw new IOException("empty response body");
        }
    }

    public final void addTasks(Context context, JSONArray jSONArray, String str, int i) {
        this.unifiedReady = false;
        if (i > 0) {
            int max = Math.max(i, 10);
            Math.min(max, 50);
        }
        this.taskQueue.clear();
        this.completedCount.set(0);
        this.failedCount.set(0);
        this.taskCount = 0;
        for (int i2 = 0; i2 < jSONArray.length(); i2++) {
            try {
                Object obj = jSONArray.get(i2);
                if (obj instanceof JSONObject) {
                    JSONObject jSONObject = (JSONObject) obj;
                    String optString = jSONObject.optString("link");
                    String optString2 = jSONObject.optString("id");
                    if (optString2 == null || optString2.isEmpty()) {
                        optString2 = optString;
                    }
                    if (optString == null || optString.isEmpty()) {
                        b0_2.w("ServerTestManager", "Skipping task with empty link at index " + i2);
                    } else {
                        this.taskQueue.offer(new ServerEntry(optString2, str));
                        b0_2.b("ServerTestManager", "Added task: link=" + optString.substring(0, Math.min(50, optString.length())) + "..., id=" + optString2);
                    }
                } else if (obj instanceof String) {
                    String str2 = (String) obj;
                    this.taskQueue.offer(new ServerEntry(str2, str));
                    b0_2.b("ServerTestManager", "Added task (string): link=" + str2.substring(0, Math.min(50, str2.length())) + "..., id=" + str2);
                }
            } catch (Exception e) {
                b0_2.e("ServerTestManager", "Error adding task at index " + i2 + ": " + e.getMessage(), e);
            }
        }
        this.taskCount = this.taskQueue.size();
        b0_2.b("ServerTestManager", "Added " + this.taskCount + " tasks to queue");
        if (this.taskCount == 0) {
            b0_2.w("ServerTestManager", "No tasks to process! Queue is empty.");
            return;
        }
        try {
            this.lastServersJson = jSONArray.toString();
        } catch (Exception unused) {
            this.lastServersJson = null;
        }
        if (context != null) {
            AppRuntime.getInstance().bind(context.getApplicationContext());
        }
        if (!AppRuntime.getInstance().awaitBound(15000L)) {
            b0_2.w("ServerTestManager", "VpnTunnelService not bound in time; unified Xray may be unavailable");
        }
        boolean z = false;
        try {
            IVpnTunnelService iVpnTunnelService = AppRuntime.getInstance().service;
            if (iVpnTunnelService != null && iVpnTunnelService.isRunning()) {
                z = true;
            }
        } catch (RemoteException e2) {
            if (isDeadObject(e2)) {
                AppRuntime.getInstance().reconnect();
                if (AppRuntime.getInstance().awaitBound(12000L)) {
                    try {
                        IVpnTunnelService iVpnTunnelService2 = AppRuntime.getInstance().service;
                        if (iVpnTunnelService2 != null && iVpnTunnelService2.isRunning()) {
                            z = true;
                        }
                    } catch (RemoteException unused2) {
                    }
                }
            }
        }
        if (z) {
            b0_2.l("ServerTestManager", "addTasks: unified already running, start tests without profile switch");
            startWorker();
            return;
        }
        boolean ensureUnifiedXray = ensureUnifiedXray(jSONArray);
        if (!ensureUnifiedXray && this.vpnDied) {
            b0_2.w("ServerTestManager", "ensureUnifiedXray: reconnect :vpn and retry once after dead binder");
            AppRuntime.getInstance().reconnect();
            if (AppRuntime.getInstance().awaitBound(12000L)) {
                ensureUnifiedXray = ensureUnifiedXray(jSONArray);
            }
        }
        if (ensureUnifiedXray) {
            this.unifiedReady = true;
        } else {
            b0_2.w("ServerTestManager", "addTasks: ensureUnifiedXray failed, continue with current instance state");
        }
        startWorker();
    }

    public final void prepareUnifiedPortsForTests(ArrayList<ServerEntry> arrayList) {
        int countMappedPorts = countMappedPorts(AppRuntime.getInstance().service, arrayList);
        if (countMappedPorts > 0) {
            b0_2.l("ServerTestManager", "prepareUnifiedPortsForTests: mapped=" + countMappedPorts + "/" + arrayList.size() + " (reuse current unified)");
            return;
        }
        b0_2.w("ServerTestManager", "prepareUnifiedPortsForTests: mapped=0, try re-ensure once");
        JSONArray serverTestServersArray = null;
        try {
            String str = this.lastServersJson;
            if (str != null && !str.isEmpty()) {
                serverTestServersArray = new JSONArray(str);
            }
        } catch (Exception e) {
            b0_2.x("ServerTestManager", "getLastServerTestServersArray", e);
        }
        if (serverTestServersArray != null) {
            boolean ensureUnifiedXray = ensureUnifiedXray(serverTestServersArray);
            if (!ensureUnifiedXray && this.vpnDied) {
                AppRuntime.getInstance().reconnect();
                if (AppRuntime.getInstance().awaitBound(12000L)) {
                    ensureUnifiedXray = ensureUnifiedXray(serverTestServersArray);
                }
            }
            if (ensureUnifiedXray) {
                this.unifiedReady = true;
            }
            b0_2.l("ServerTestManager", "prepareUnifiedPortsForTests: re-ensure result=" + ensureUnifiedXray);
        }
        for (int i = 0; i < 16; i++) {
            int countMappedPorts2 = countMappedPorts(AppRuntime.getInstance().service, arrayList);
            if (countMappedPorts2 > 0) {
                b0_2.l("ServerTestManager", "prepareUnifiedPortsForTests: mapped after wait=" + countMappedPorts2 + "/" + arrayList.size());
                return;
            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException unused) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        b0_2.w("ServerTestManager", "prepareUnifiedPortsForTests: still mapped=0 after re-ensure/wait");
    }

    public final void startWorker() {
        if (this.running.getAndSet(true)) {
            return;
        }
        if (this.wakeLock != null) {
            this.wakeLock.acquire(600000L);
        }
        new Thread(new TaskRunnable2(15, this)).start();
    }

    public final void reportPing(long time, String id, boolean isFailed) {
        if (this.reportKey == null || this.reportKey.isEmpty()) {
            return;
        }
        this.executor.submit(new PingReporter(this, id, isFailed, time));
    }

    public final void restoreUnifiedAfterServerTest() {
        Context b = App.getAppContext();
        if (b != null) {
            String str = ServerCache.getCachedServers(b.getApplicationContext());
            if (str == null || str.isEmpty()) {
                str = this.lastServersJson;
            }
            if (str == null || str.isEmpty()) {
                b0_2.w("ServerTestManager", "restoreUnifiedAfterServerTest: no cached servers, skip restore");
                return;
            }
            try {
                AppRuntime.getInstance().bind(b.getApplicationContext());
                if (!AppRuntime.getInstance().awaitBound(15000L)) {
                    b0_2.w("ServerTestManager", "restoreUnifiedAfterServerTest: VpnTunnelService not bound");
                    return;
                }
                IVpnTunnelService iVpnTunnelService = AppRuntime.getInstance().service;
                if (iVpnTunnelService != null) {
                    iVpnTunnelService.ensureXrayRunning(str);
                    b0_2.l("ServerTestManager", "restoreUnifiedAfterServerTest: OK (full unified profile)");
                }
            } catch (Exception e4) {
                b0_2.x("ServerTestManager", "restoreUnifiedAfterServerTest", e4);
            }
        }
    }

    public final void runTestsViaPorts(ArrayList<ServerEntry> arrayList) {
        int i;
        System.gc();
        long currentTimeMillis = System.currentTimeMillis();
        AtomicInteger atomicInteger = new AtomicInteger(0);
        AtomicInteger atomicInteger2 = new AtomicInteger(0);
        IVpnTunnelService iVpnTunnelService = AppRuntime.getInstance().service;
        if (iVpnTunnelService != null) {
            try {
                iVpnTunnelService.isRunning();
            } catch (RemoteException e) {
                if (isDeadObject(e)) {
                    b0_2.x("ServerTestManager", "runTestsViaPorts: binder dead before getPort, reconnecting", e);
                    AppRuntime.getInstance().reconnect();
                    iVpnTunnelService = AppRuntime.getInstance().awaitBound(12000L) ? AppRuntime.getInstance().service : null;
                } else {
                    b0_2.e("ServerTestManager", "runTestsViaPorts: isUnifiedRunning ping", e);
                }
            }
        }
        // Results batch size depends on the device's total RAM
        try {
            Context b = App.getAppContext();
            if (b != null) {
                ActivityManager activityManager = (ActivityManager) b.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager == null) {
                    i = 5;
                } else {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    long j = memoryInfo.totalMem / 1073741824;
                    if (j >= 5) {
                        i = 1;
                    } else if (j >= 4) {
                        i = 3;
                    } else {
                        i = j < 2 ? 10 : 5;
                    }
                }
            } else {
                i = 5;
            }
        } catch (Exception e2) {
            b0_2.x("ServerTestManager", "getResultsBatchSizeByRam failed, using 5", e2);
            i = 5;
        }
        Object obj = new Object();
        JSONObject[] jSONObjectArr = {new JSONObject()};
        CountDownLatch countDownLatch = new CountDownLatch(arrayList.size());
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(Math.min(arrayList.size(), 32));
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(10L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(15L, TimeUnit.SECONDS);
        OkHttpClient httpClient = clientBuilder.build();
        for (ServerEntry next : arrayList) {
            int port;
            if (iVpnTunnelService != null) {
                try {
                    port = iVpnTunnelService.getPortForServerId(next.id);
                } catch (RemoteException e5) {
                    b0_2.e("ServerTestManager", "getPortForServerId IPC", e5);
                    port = -1;
                }
            } else {
                port = -1;
            }
            if (port < 0) {
                atomicInteger.incrementAndGet();
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("time", JSONObject.NULL);
                    jSONObject.put("error", "no port for server");
                    reportPing(-1L, next.id, true);
                    if (this.resultSink != null) {
                        synchronized (obj) {
                            jSONObjectArr[0].put(next.id, jSONObject);
                            if (jSONObjectArr[0].length() >= i) {
                                JSONObject jSONObject2 = new JSONObject();
                                jSONObject2.put("servers", jSONObjectArr[0]);
                                this.resultSink.sendServerTestResults(jSONObject2);
                                atomicInteger2.incrementAndGet();
                                jSONObjectArr[0] = new JSONObject();
                            }
                        }
                    }
                } catch (Exception e3) {
                    b0_2.e("ServerTestManager", "Error adding result for " + next.id, e3);
                }
                this.completedCount.incrementAndGet();
                if (this.progressListener != null) {
                    this.progressListener.onProgress(this.completedCount.get(), this.taskCount, this.failedCount.get());
                }
                countDownLatch.countDown();
            } else {
                newFixedThreadPool.submit(new ServerTestTask(this, httpClient, port, next, atomicInteger, obj, jSONObjectArr, i, atomicInteger2, countDownLatch));
            }
        }
        try {
            countDownLatch.await(5L, TimeUnit.MINUTES);
        } catch (InterruptedException unused) {
            Thread.currentThread().interrupt();
            b0_2.w("ServerTestManager", "runTestsViaPorts interrupted");
        }
        newFixedThreadPool.shutdown();
        ((ThreadPoolExecutor) httpClient.dispatcher().executorService()).shutdown();
        httpClient.connectionPool().evictAll();
        if (this.resultSink != null && jSONObjectArr[0].length() > 0) {
            try {
                JSONObject jSONObject3 = new JSONObject();
                jSONObject3.put("servers", jSONObjectArr[0]);
                this.resultSink.sendServerTestResults(jSONObject3);
                atomicInteger2.incrementAndGet();
            } catch (Exception e4) {
                b0_2.e("ServerTestManager", "Error sending remaining results", e4);
            }
        }
        long currentTimeMillis2 = System.currentTimeMillis() - currentTimeMillis;
        Context b2 = App.getAppContext();
        int size = arrayList.size();
        int i2 = atomicInteger.get();
        int i3 = atomicInteger2.get();
        if (b2 != null) {
            try {
                b0_2.l("ResourceUsage", "ping_run servers=" + size + " duration_ms=" + currentTimeMillis2 + " errors=" + i2 + " batches_sent=" + i3);
            } catch (Throwable th) {
                b0_2.w("ResourceUsage", "logPingRunToFile failed: " + th.getMessage());
            }
        }
        b0_2.b("ServerTestManager", "runTestsViaPorts completed: " + arrayList.size() + " servers, duration_ms=" + currentTimeMillis2 + ", errors=" + atomicInteger.get());
        System.gc();
    }

    public static int countMappedPorts(IVpnTunnelService iVpnTunnelService, ArrayList<ServerEntry> arrayList) {
        int i = 0;
        if (iVpnTunnelService == null || arrayList.isEmpty()) {
            return 0;
        }
        for (ServerEntry next : arrayList) {
            if (next != null && next.id != null && !next.id.isEmpty()) {
                try {
                    if (iVpnTunnelService.getPortForServerId(next.id) >= 0) {
                        i++;
                    }
                } catch (RemoteException e) {
                    if (isDeadObject(e)) {
                        return i;
                    }
                    b0_2.x("ServerTestManager", "countMappedPorts getPortForServerId", e);
                }
            }
        }
        return i;
    }

    public final boolean ensureUnifiedXray(JSONArray jSONArray) {
        this.vpnDied = false;
        IVpnTunnelService iVpnTunnelService = AppRuntime.getInstance().service;
        if (iVpnTunnelService == null) {
            return false;
        }
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("vpnboxServerTest", true);
            jSONObject.put("servers", jSONArray);
            b0_2.l("ServerTestManager", "ensureUnifiedXray with server-test profile (no observatory, balancer as plain outbound)");
            return iVpnTunnelService.ensureXrayRunning(jSONObject.toString());
        } catch (JSONException e) {
            b0_2.e("ServerTestManager", "wrap server test json", e);
            return false;
        } catch (RemoteException e2) {
            if (isDeadObject(e2)) {
                this.vpnDied = true;
                b0_2.x("ServerTestManager", "ensureUnifiedXray IPC (VPN process died)", e2);
                return false;
            }
            b0_2.e("ServerTestManager", "ensureUnifiedXray IPC", e2);
            return false;
        }
    }
}
