package tunnel;

import android.content.Context;

import app.vbox.ServerProfile;
import app.vbox.SavedServer;
import app.vbox.GenericWrapper;
import app.vbox.VpnLastServerStarter;
import io.sentry.android.core.SentryLogcatAdapter;
import runtime.AppRuntime;

/** Quick connect without the page: binds the tunnel service and starts it with a saved server. */
public final class VpnTunnelController {
    private VpnTunnelController() {}

    /** Starts the tunnel with the given server once the service is bound. */
    public static void start(Context context, ServerProfile server) {
        AppRuntime.getInstance().addListener(new VpnLastServerStarter(context, server.second, server));
        AppRuntime.getInstance().bind(context);
    }

    /** Starts the tunnel with the server saved by the last connect. */
    public static void startLast(Context context) {
        SavedServer saved = GenericWrapper.getInstance().loadSettings();
        if (saved == null || saved.key == null) {
            SentryLogcatAdapter.w("VpnTunnelController", "startLast: no saved server");
            return;
        }
        start(context.getApplicationContext(), saved.key);
    }
}
