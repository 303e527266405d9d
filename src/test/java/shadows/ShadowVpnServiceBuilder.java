package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the tun device under Robolectric, where VpnService.Builder cannot parse addresses,
 * finds no package manager for excluded apps and no VPN system service to establish with (establish
 * would give null). Addresses, routes, DNS servers and excluded apps are accepted as given;
 * establish() opens a temp file as the tun descriptor, or gives null like the system when
 * {@link #refused} is set (the app is no longer prepared: its VPN consent was taken back).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static volatile boolean refused;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (refused) return null;
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
