/*
 * Draws a home-screen VPN widget and turns taps on it into tunnel start or stop requests. Each
 * drawn widget gets a tap PendingIntent that broadcasts a toggle action back to this provider.
 * onReceive then reads the service's status to choose between stopping the tunnel and starting the
 * saved profile. It falls back to opening MainActivity when no profile is saved or the start
 * throws. Status-change broadcasts carry a code that is mapped through TunnelStatus and redrawn on
 * this widget and on its inverted subclass through refreshAllWidgets.
 */
package app.vbox;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.view.View;
import android.widget.RemoteViews;
import runtime.AppRuntime;
import status.TunnelStatus;
import tunnel.VpnTunnelController;

/**
 * Home-screen widget that shows the VPN state as an icon and toggles the VPN on tap.
 */
public class VpnWidgetProvider extends AppWidgetProvider {

    /**
     * Draws one widget from a status code; inverted selects the swapped colour scheme.
     */
    public static void updateWidget(Context ctx, AppWidgetManager am, int id, int status, boolean inverted) {
        // A fresh RemoteViews is built on every call, so each update must set every property
        // again: background, icon tint, icon visibility and progress visibility.
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_vpn);

        // Taps of both widget variants are sent to this class, so onReceive is the one place the
        // toggle is handled. Request code 0 with FLAG_UPDATE_CURRENT makes all widgets share one
        // PendingIntent. FLAG_IMMUTABLE stops the host from altering the intent.
        Intent toggleIntent = new Intent(ctx, VpnWidgetProvider.class)
                .setAction("ms.f2p.vbox.action.TOGGLE_VPN");
        int tappingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        views.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getBroadcast(ctx, 0, toggleIntent, tappingFlags));

        // Only status 3 counts as enabled. Every other code, including the 1 that onUpdate passes,
        // draws the off look.
        boolean enabled = status == 3;

        int bgRes;
        int iconColor;

        // The inverted widget swaps the light and dark looks.
        if (!inverted) {
            bgRes = enabled ? R.drawable.widget_bg_white : R.drawable.widget_bg_off;
            iconColor = enabled ? Color.BLACK : Color.WHITE;
        } else {
            bgRes = enabled ? R.drawable.widget_bg_off : R.drawable.widget_bg_white;
            iconColor = enabled ? Color.WHITE : Color.BLACK;
        }

        views.setInt(R.id.widget_root, "setBackgroundResource", bgRes);
        views.setInt(R.id.widget_icon, "setColorFilter", iconColor);
        views.setViewVisibility(R.id.widget_icon, View.VISIBLE);

        // Codes 2, 4 and 5 show the progress view; others hide it with GONE. For example, status 3
        // gives the enabled look without progress, and status 4 gives the off look with progress.
        boolean transitional = (status == 2
                || status == 4
                || status == 5);
        views.setViewVisibility(R.id.widget_progress,
                transitional ? View.VISIBLE : View.GONE);

        // Nothing reaches the screen until the views are pushed to this one widget id.
        am.updateAppWidget(id, views);
    }

    /** Refresh both VPN widget variants. */
    public static void refreshAllWidgets(Context ctx, int status) {
        // Ids are looked up per provider class, so each placed widget is redrawn with its own
        // colour scheme but the same status.
        AppWidgetManager am = AppWidgetManager.getInstance(ctx);
        
        ComponentName cn = new ComponentName(ctx, VpnWidgetProvider.class);
        int[] ids = am.getAppWidgetIds(cn);
        for (int id : ids) updateWidget(ctx, am, id, status, false);

        ComponentName cni = new ComponentName(ctx, VpnWidgetProviderInverted.class);
        int[] idsInv = am.getAppWidgetIds(cni);
        for (int id : idsInv) updateWidget(ctx, am, id, status, true);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager am, int[] ids) {
        for (int id : ids) {
            // No live status is read here, so first placement and periodic updates draw code 1,
            // the off look without progress, until a status broadcast redraws them.
            updateWidget(ctx, am, id, 1, false);
        }
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts, such as updates, to onUpdate
        // before the custom actions are checked.
        super.onReceive(ctx, intent);
        String action = intent.getAction();

        if ("ms.f2p.vbox.action.TOGGLE_VPN".equals(action)) {
            // Only a service reporting status 2 counts as running. A missing service, any other
            // status, or an exception from getStatus leads to the start branch.
            boolean tunnelRunning = false;
            try {
                IVpnTunnelService svc = AppRuntime.getInstance().service;
                if (svc != null && svc.getStatus() == 2) {
                    tunnelRunning = true;
                }
            } catch (Exception ignored) {}
            
            if (tunnelRunning) {
                try {
                    // The service is read again. If it is gone by now, TunnelStopCallback(1) waits
                    // for the next bind instead. Every failure here is swallowed.
                    IVpnTunnelService svc = AppRuntime.getInstance().service;
                    if (svc != null) {
                        svc.stopTunnel();
                    } else {AppRuntime.getInstance().addListener(new TunnelStopCallback(1));}
                } catch (Throwable e) {}
            } else {
                try {
                    // A null profile opens the app. Any throw from loading the settings or
                    // starting the tunnel also opens the app, through the catch below.
                    ServerProfile profile = GenericWrapper.getInstance().loadSettings().key;
                    if (profile != null) {
                        // VpnService.prepare returns null once the user has granted VPN
                        // permission, so the tunnel can start at once. Otherwise the consent flow
                        // is needed, and ConnectActivity takes over.
                        if (VpnService.prepare(ctx) == null) {
                            try {
                                // The ready notification of XrayCoreService is dropped first. A
                                // failure there is ignored so it cannot block the start.
                                XrayCoreService.requestStopForeground(ctx.getApplicationContext());
                            } catch (Throwable ignored) {}
                            
                            VpnTunnelController.start(ctx.getApplicationContext(), profile);
                        } else {
                            // VPN permission still needed: go through ConnectActivity.
                            String linkOrConfig = profile.second;
                            // A value starting with "{" is passed on as JSON. Anything else, null
                            // included, takes the link path.
                            if (linkOrConfig != null && linkOrConfig.startsWith("{")) {
                                ConnectActivity.startVpnWithJson(ctx, linkOrConfig, null, null, null, null);
                            } else {
                                ConnectActivity.startVpnWithVless(ctx, linkOrConfig, null, null, null, null);
                            }
                        }
                    } else {
                        // No configuration saved yet: open the app instead
                        Intent openApp = new Intent(ctx, MainActivity.class)
                                .setAction("ms.f2p.vbox.action.TOGGLE_VPN")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no
                        // activity task to launch into.
                        ctx.startActivity(openApp);
                    }
                } catch (Throwable e) {
                    // Fallback: open the app
                    Intent openApp = new Intent(ctx, MainActivity.class)
                            .setAction("ms.f2p.vbox.action.TOGGLE_VPN")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(openApp);
                }
            }
            // Returning here keeps a toggle from also being tested as a status change.
            return;
        }

        if ("onStatusChange".equals(action)) {
            // A missing extra reads as code 0. TunnelStatus.fromCode maps the code before every
            // widget of both variants is redrawn.
            int code = intent.getIntExtra("status", 0);
            int status = TunnelStatus.fromCode(code);
            refreshAllWidgets(ctx, status);
        }
    }
}
