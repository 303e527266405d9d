package runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;

import app.vbox.IVpnTunnelService;
import app.vbox.ServiceConnectionCallback;
import app.vbox.VpnTunnelService;
import app.vbox.VpnTunnelServiceProxy;
import io.sentry.android.core.SentryLogcatAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client side of the bound VpnTunnelService: binds it, holds its IVpnTunnelService (the local binder in
 * this process, or a VpnTunnelServiceProxy across processes) and tells its listeners once it is bound.
 */
public final class AppRuntime implements ServiceConnection {
    private static final AppRuntime INSTANCE = new AppRuntime();

    public volatile IVpnTunnelService service;
    public final CopyOnWriteArrayList<ServiceConnectionCallback> listeners = new CopyOnWriteArrayList<>();
    public Context boundContext;

    public static AppRuntime getInstance() {
        return INSTANCE;
    }

    /** Binds the tunnel service once; a bound or pending bind is kept. */
    public synchronized void bind(Context context) {
        if (boundContext != null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app.bindService(new Intent(app, VpnTunnelService.class), this, Context.BIND_AUTO_CREATE)) {
            boundContext = app;
        } else {
            SentryLogcatAdapter.e("AppRuntime", "bindService refused");
        }
    }

    /** Drops the binding and binds again. */
    public void reconnect() {
        Context ctx;
        synchronized (this) {
            ctx = boundContext;
            if (ctx != null) {
                try {
                    ctx.unbindService(this);
                } catch (IllegalArgumentException ignored) {
                }
            }
            boundContext = null;
            service = null;
        }
        if (ctx != null) bind(ctx);
    }

    /**
     * Waits until the service is bound or the time is up. On the main thread it cannot wait for the
     * connection that the main thread itself delivers, so it only reports the current state.
     */
    public boolean awaitBound(long timeoutMs) {
        if (Looper.myLooper() == Looper.getMainLooper()) return service != null;
        long deadline = SystemClock.uptimeMillis() + timeoutMs;
        synchronized (this) {
            while (service == null) {
                long left = deadline - SystemClock.uptimeMillis();
                if (left <= 0) return false;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    /** Adds a listener; one added while the service is bound is told at once. */
    public void addListener(ServiceConnectionCallback listener) {
        if (listener == null || listeners.contains(listener)) return;
        listeners.add(listener);
        if (service != null) listener.onServiceConnected();
    }

    public void removeListener(ServiceConnectionCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        IInterface local = binder.queryLocalInterface("ms.f2p.vbox.IVpnTunnelService");
        IVpnTunnelService bound;
        if (local instanceof IVpnTunnelService) {
            bound = (IVpnTunnelService) local;
        } else {
            VpnTunnelServiceProxy proxy = new VpnTunnelServiceProxy();
            proxy.remote = binder;
            bound = proxy;
        }
        synchronized (this) {
            service = bound;
            notifyAll();
        }
        for (ServiceConnectionCallback listener : listeners) {
            listener.onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
