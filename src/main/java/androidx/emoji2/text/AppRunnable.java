/*
 * Runs one of five steps, picked by kind, and casts owner, first and second to the types that case
 * needs; an unknown kind does nothing. Cases 10 and 11 share the tunnel service's status field.
 * Case 10 goes ahead only at status 2 and moves it to 3. Case 11 redraws the notification only at
 * 3.
 */
package androidx.emoji2.text;

/**
 * App runnables merged under one class, chosen by kind:
 * 6 binds the tunnel service, then starts the VPN on the UI thread (MainActivity);
 * 7 loads a downloaded HTML update (UpdateTask);
 * 8 shows the page's JS alert (MainChromeClient);
 * 10 completes a tunnel start (VpnTunnelService);
 * 11 applies a display override (VpnTunnelBinder).
 */
public final class AppRunnable implements Runnable {
    /**
     * The object each case acts on, cast per kind. first and second are that case's arguments.
     */
    public final Object owner;
    public final Object first;
    public final Object second;
    public final int kind;

    public AppRunnable(Object owner, Object first, Object second, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: {
                app.vbox.MainActivity activity = (app.vbox.MainActivity) owner;
                runtime.AppRuntime rt = runtime.AppRuntime.getInstance();
                rt.bind((android.content.Context) first);
                // A false result from awaitBound is only logged. The VPN start in second is posted
                // either way.
                if (!rt.awaitBound(5000L)) {
                    io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "vpn-prebind-start: service not bound in time, starting anyway");
                }
                activity.runOnUiThread((Runnable) second);
                break;
            }
            case 7: {
                app.vbox.MainActivity activity = (app.vbox.MainActivity) owner;
                // Without a WebView the downloaded update is dropped.
                if (activity.webView == null) break;
                String current = activity.webView.getUrl();
                String query = current != null ? android.net.Uri.parse(current).getEncodedQuery() : null;
                String page = android.net.Uri.fromFile((java.io.File) first).toString();
                // second is only logged here.
                io.sentry.android.core.SentryLogcatAdapter.d("Update", "Loading updated HTML " + second);
                activity.webView.loadUrl(query != null && !query.isEmpty() ? page + "?" + query : page);
                break;
            }
            case 8: {
                android.app.Activity activity = ((app.vbox.MainChromeClient) owner).activity;
                android.webkit.JsResult result = (android.webkit.JsResult) first;
                // Cancelling the JsResult still answers the page when no dialog can be shown.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    result.cancel();
                    break;
                }
                try {
                    // A null message is shown as empty text. The OK button confirms the result and
                    // cancelling the dialog settles it through the cancel listener.
                    new android.app.AlertDialog.Builder(activity)
                            .setMessage(second == null ? "" : (String) second)
                            .setPositiveButton(android.R.string.ok, new app.vbox.JsDialogButtonListener(result, 1))
                            .setOnCancelListener(new app.vbox.JsDialogCancelListener(result, 1))
                            .show();
                } catch (Exception e) {
                    // A failure while building or showing the dialog also cancels, so the page is
                    // not left waiting.
                    result.cancel();
                }
                break;
            }
            case 10: {
                app.vbox.VpnTunnelService svc = (app.vbox.VpnTunnelService) owner;
                // A stop during the delay leaves nothing to complete.
                if (svc.status != 2) break;
                // Traffic counters and snapshots are zeroed before the notification's traffic
                // summary is built.
                svc.rxBytes = svc.txBytes = svc.maxRxSpeed = svc.maxTxSpeed = svc.rxSnapshot = svc.txSnapshot = 0L;
                svc.sessionStartTime = System.currentTimeMillis();
                // The smart flag is read from preferences and defaults to false.
                svc.smartEnabled = svc.getSharedPreferences("app_preferences", android.content.Context.MODE_PRIVATE)
                        .getBoolean("smart_connection_enabled", false);
                // Status 3 is set before the notification, and case 11 only redraws at that
                // status.
                svc.updateStatus(3);
                svc.showForegroundNotification((String) first, (String) second, svc.trafficSummary());
                svc.runnableHandler = svc.mainHandler;
                // The status task is kept in pendingStatusTask and first runs 1000 ms later on the
                // main handler.
                svc.pendingStatusTask = new scheduling.PendingStatusTask(svc);
                svc.runnableHandler.postDelayed(svc.pendingStatusTask, 1000L);
                break;
            }
            case 11: {
                app.vbox.VpnTunnelService svc = ((app.vbox.VpnTunnelBinder) owner).service;
                // The names are stored at any status, but the notification is redrawn only while
                // connected (3).
                svc.serverName = (String) first;
                svc.serverSubtitle = (String) second;
                if (svc.status == 3) {
                    svc.showForegroundNotification(svc.serverName, svc.serverSubtitle, svc.trafficSummary());
                }
                break;
            }
            default:
                break;
        }
    }
}
