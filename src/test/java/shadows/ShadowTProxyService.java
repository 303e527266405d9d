package shadows;

import app.vbox.TProxyService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the tun device's driver, the native hev-socks5-tunnel library (libhev-socks5-tunnel.so)
 * behind TProxyService's native methods, under Robolectric (robolectric.properties names this shadow
 * and instruments TProxyService). Start returns at once and marks the tunnel running, stop ends it and
 * is safe when idle, stats answer txPackets, txBytes, rxPackets, rxBytes (the counts in {@link #stats},
 * zeros unless a test sets them). No packets flow.
 */
@Implements(value = TProxyService.class, isInAndroidSdk = false)
public class ShadowTProxyService {
    public static volatile boolean running;
    public static volatile String configPath;
    public static volatile long[] stats = new long[4];

    /** The library is not loaded: these methods stand in for it. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void TProxyStartService(String path, int fd) {
        configPath = path;
        running = true;
    }

    @Implementation
    protected static void TProxyStopService() {
        running = false;
    }

    @Implementation
    protected static long[] TProxyGetStats() {
        return stats.clone();
    }
}
