/*
 * Runs one of three actions chosen by kind, so a single Runnable type can be posted for each. Kind
 * 0 asks the tunnel service behind a VpnTunnelBinder to switch to port value. Kind 1 hands value
 * to a Dispatcher, and any other kind makes a SideSheetBehavior settle its child view. target is
 * cast to the type its kind expects, so a mismatched pair fails with ClassCastException when run.
 */
package app.vbox;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

import dispatch.Dispatcher;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public DispatchTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                VpnTunnelBinder binder = (VpnTunnelBinder) target;
                int port = value;
                VpnTunnelService service = binder.service;
                // The switch happens only while status is 3 and a proxy service exists; socksPort
                // is updated before the proxy is told, and any other state just logs a warning.
                if (service.status == 3
                        && service.proxyService != null) {
                    io.sentry.android.core.SentryLogcatAdapter.d(
                        "VpnTunnelService",
                        "Switching to port " + port
                    );
                    service.socksPort = port;
                    service.proxyService.switchServer(port);
                } else {
                    io.sentry.android.core.SentryLogcatAdapter.w(
                        "VpnTunnelService",
                        "switchServer ignored: not connected"
                    );
                }
                break;
            case 1:
                ((Dispatcher) target).dispatch(value);
                break;
            default:
                SideSheetBehavior behavior = (SideSheetBehavior) target;
                View child = (View) behavior.viewRef.get();
                if (child != null) {
                    behavior.startSettling(child, value, false);
                }
                break;
        }
    }
}
