/*
 * Service-side Binder for IVpnTunnelService: onTransact unpacks each Parcel by transaction code
 * and calls the matching method on this object. Commands that change tunnel state are posted to
 * the service's main handler and return at once. Queries that need main-thread Xray state block
 * the binder thread on a CountDownLatch with a timeout and fall back to a default result. When
 * called on the main looper, the work runs directly, because waiting there for a task queued on
 * the same looper would deadlock. The server id and ping statistics live as fields on the
 * VpnTunnelService.
 */
package app.vbox;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import status.TunnelStatus;
import io.sentry.android.core.SentryLogcatAdapter;
import app.tasks.TaskRunnable;
import app.tasks.TaskRunnable2;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * VPN Service Binder implementation
 */
public final class VpnTunnelBinder extends Binder implements IVpnTunnelService {

    /**
     * Every command and query reads or changes state on this service.
     */
    public final VpnTunnelService service;

    public VpnTunnelBinder(VpnTunnelService service) {
        this.service = service;
        // Registering the interface under its descriptor lets queryLocalInterface return this
        // object directly to callers in the same process.
        attachInterface(this, "ms.f2p.vbox.IVpnTunnelService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void startTunnel(String config, int port, String name, String subtitle, String serverId) {
        // Set server_id if provided
        if (serverId != null && !serverId.isEmpty()) {
            // An empty or null id leaves the previous server id in place.
            service.serverId = serverId;
            SentryLogcatAdapter.d("VpnTunnelService", "Server ID set in start: " + serverId);
        }

        // Cancel a pending retry task
        service.mainHandler.removeCallbacks(service.retryTask);

        // Ask the Xray core service to leave the foreground
        try {
            // Failures from the Xray core service are ignored, so they cannot block the tunnel
            // start.
            XrayCoreService.requestStopForeground(service.getApplicationContext());
        } catch (Throwable t) {
        }

        // The pending retry task was removed just above, so a stale retry cannot run after this
        // new start.
        service.mainHandler.post(new BackgroundTask(this, config, port, name, subtitle));
    }

    /**
     * Stops the Xray core and waits for the main thread up to 60 seconds; a timeout is only
     * logged.
     */
    @Override
    public void stopXray() {
        // If already on the main thread, execute synchronously
        if (Looper.myLooper() == service.mainHandler.getLooper()) {
            UnifiedXrayManager.getInstance().stopXray();
            Intent stopIntent = new Intent(service.getApplicationContext(), XrayCoreService.class);
            stopIntent.setAction("ms.f2p.vbox.XrayCore.SYNC_STATE");
            // Sends a state-sync intent to XrayCoreService after the stop so it can follow the new
            // state.
            service.getApplicationContext().startService(stopIntent);
            return;
        }

        // Otherwise post to the main thread
        CountDownLatch latch = new CountDownLatch(1);
        service.mainHandler.post(new TaskRunnable(service, 25, latch));

        // Wait for the main thread to finish
        try {
            if (!latch.await(60, TimeUnit.SECONDS)) {
                SentryLogcatAdapter.w("VpnTunnelService", "stopUnifiedXray: timeout waiting for main looper");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }



    @Override
    public int getStatus() {
        // The internal status is turned into the integer code that travels over the binder.
        return TunnelStatus.code(service.status);
    }

    @Override
    public int getSocksPort() {
        return service.socksPort;
    }

    @Override
    public void stopTunnel() {
        service.mainHandler.post(new VpnTunnelTask(service, 4));
    }

    @Override
    public String getServerId() {
        // Returns "" instead of null, so the reply never carries a null string.
        return service.serverId != null ? service.serverId : "";
    }

    @Override
    public void setServerId(String serverId) {
        if (serverId != null && !serverId.isEmpty()) {
            service.serverId = serverId;
            SentryLogcatAdapter.d("VpnTunnelService", "Server ID set: " + serverId + " (VPN status: " +
                    TunnelStatus.name(service.status) + ")");
        } else {
            SentryLogcatAdapter.w("VpnTunnelService", "Attempted to set null or empty server ID");
        }
    }
    @Override public void switchServer(int port) {
        // Like the other commands, a server switch is queued on the main thread and the call
        // returns before it finishes.
        service.mainHandler.post(new DispatchTask(this, port, 0));
    }
    @Override
    public void syncNotifications() {
        service.mainHandler.post(new TaskRunnable2(16, this));
    }

    @Override
    public void applyOverride(String name, String subtitle) {
        service.mainHandler.post(new androidx.emoji2.text.AppRunnable(this, name, subtitle, 11));
    }

    @Override
    public boolean ensureXrayRunning(String serversJson) {
        // If already on main thread, run synchronously
        if (Looper.myLooper() == service.mainHandler.getLooper()) {
            // Already on the main looper, waiting on the latch would block the only thread that
            // could run the job, so the work runs inline.
            return service.ensureUnifiedXray(serversJson);
        }
        // Otherwise run ensureUnifiedXray on the main thread and wait for the result
        final boolean[] result = {false};
        CountDownLatch latch = new CountDownLatch(1);
        // The one-element array lets the posted job hand its result back; it stays false unless
        // the job writes it.
        service.mainHandler.post(new io.sentry.android.replay.JobRunnable(service, result, serversJson, latch, 4));
        
        try {
            // Ensuring Xray gets the longest wait, 120 seconds; on timeout the caller gets false,
            // but the posted job is not removed from the queue.
            if (!latch.await(120, TimeUnit.SECONDS)) {
                SentryLogcatAdapter.e("VpnTunnelService", "ensureUnifiedXray: timeout waiting for main looper");
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return result[0];
    }

    @Override
    public String getObservatoryResults() {
        // Any failure while building the results yields the empty JSON object "{}".
        if (Looper.myLooper() == service.mainHandler.getLooper()) {
            try {
                return UnifiedXrayManager.getInstance().getObservatoryServerResults().toString();
            } catch (Exception e) {
                SentryLogcatAdapter.w("VpnTunnelService", "getObservatoryServerResultsJson", e);
                return "{}";
            }
        }
        final String[] result = {"{}"};
        CountDownLatch latch = new CountDownLatch(1);
        service.mainHandler.post(new TaskRunnable(service, result, latch, 24));
        try {
            // The observatory query waits at most 45 seconds, then answers "{}".
            if (!latch.await(45, TimeUnit.SECONDS)) {
                SentryLogcatAdapter.w("VpnTunnelService", "getObservatoryServerResultsJson: timeout");
                return "{}";
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "{}";
        }
        // The fallback covers a job that finished without writing a result.
        return result[0] != null ? result[0] : "{}";
    }

    @Override
    public boolean isRunning() {
        // Both reads go straight to UnifiedXrayManager on the binder thread, with no hop to the
        // main thread.
        return UnifiedXrayManager.getInstance().running;
    }

    @Override
    public int getPortForServerId(String serverId) {
        // A server id with no entry in serverPorts yields -1.
        Integer port = UnifiedXrayManager.getInstance().serverPorts.get(serverId);
        return port != null ? port : -1;
    }

    public static final int FLAG_NONE = 0;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only user transaction codes carry the interface token; enforceInterface throws
        // SecurityException when it does not match.
        if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("ms.f2p.vbox.IVpnTunnelService");
        }

        switch (code) {
            // Descriptor queries fall outside the checked range, so they are answered without
            // reading a token.
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString("ms.f2p.vbox.IVpnTunnelService");
                return true;
            }
            case 1: {
                String config = data.readString();
                int port = data.readInt();
                String name = data.readString();
                String subtitle = data.readString();
                String serverId = data.readString();
                startTunnel(config, port, name, subtitle, serverId);
                reply.writeNoException();
                return true;
            }
            case 2: {
                stopTunnel();
                reply.writeNoException();
                return true;
            }
            case 3: {
                int result = getStatus();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case 4: {
                // Returns the connect time in epoch milliseconds, or 0 when there is no connect
                // time.
                Date since = service.connectedSince;
                long result = since != null ? since.getTime() : 0L;
                reply.writeNoException();
                reply.writeLong(result);
                return true;
            }
            case 5: {
                int result = getSocksPort();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case 6: {
                String serverId = data.readString();
                setServerId(serverId);
                reply.writeNoException();
                return true;
            }
            case 7: {
                String result = getServerId();
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case 8: {
                int latency = data.readInt();
                // Only latencies from 1 to 9999 count; 0, negative values and 10000 or more are
                // dropped.
                if (latency > 0 && latency < 10000) {
                    // The lock on the service keeps sum, count, minimum and maximum consistent
                    // when several binder threads report at once.
                    synchronized (service) {
                        service.pingSum += latency;
                        service.pingCount++;
                        if (latency < service.minPing) service.minPing = latency;
                        if (latency > service.maxPing) service.maxPing = latency;
                    }
                }
                reply.writeNoException();
                return true;
            }
            case 9: {
                int port = data.readInt();
                switchServer(port);
                reply.writeNoException();
                return true;
            }
            case 10: {
                String name = data.readString();
                String subtitle = data.readString();
                applyOverride(name, subtitle);
                reply.writeNoException();
                return true;
            }
            case 11: {
                String serversJson = data.readString();
                boolean result = ensureXrayRunning(serversJson);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case 12: {
                stopXray();
                reply.writeNoException();
                return true;
            }
            case 15: {
                String result = getObservatoryResults();
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case 13: {
                String serverId = data.readString();
                int result = getPortForServerId(serverId);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case 14: {
                boolean result = isRunning();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case 16: {
                syncNotifications();
                reply.writeNoException();
                return true;
            }
            default:
                // Unknown codes go to Binder, which handles the standard system transactions or
                // returns false.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
