/*
 * Builds a JSON session report from the stats given at construction and POSTs it synchronously
 * with OkHttp, with the stored vpnbox_key appended to the endpoint path. Without that key nothing
 * is sent. The blocking call means run must not be on the main thread. The ping count is read live
 * from the service when run executes, not captured at construction. Every error is caught and
 * logged, and nothing is thrown or retried.
 */
package app.vbox;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Runnable для отправки отчета о сессии
 */
public final class SessionReportTask implements Runnable {
    public final VpnTunnelService service;
    /**
     * Logged with an ms suffix, so it is held in milliseconds.
     */
    public final long duration;
    public final long rxBytes;
    public final long txBytes;
    public final long maxRxSpeed;
    public final long maxTxSpeed;
    public final String serverId;
    public final int avgPing;
    /**
     * Integer.MAX_VALUE means no minimum was recorded; it is never sent.
     */
    public final int minPing;
    public final int maxPing;
    public final boolean smartEnabled;

    public SessionReportTask(VpnTunnelService service, long duration, long rxBytes, long txBytes,
                            long maxRxSpeed, long maxTxSpeed, String serverId,
                            int avgPing, int minPing, int maxPing, boolean smartEnabled) {
        this.service = service;
        this.duration = duration;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.maxRxSpeed = maxRxSpeed;
        this.maxTxSpeed = maxTxSpeed;
        this.serverId = serverId;
        this.avgPing = avgPing;
        this.minPing = minPing;
        this.maxPing = maxPing;
        this.smartEnabled = smartEnabled;
    }

    @Override
    public final void run() {
        try {
            String key = service.getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE).getString("vpnbox_key", null);
            // The key is part of the request URL, so without it the report cannot be addressed and
            // is dropped.
            if (key == null) {
                SentryLogcatAdapter.w("VpnTunnelService", "Cannot send session report: vpnbox_key is null");
                return;
            }
            String deviceId = service.getSharedPreferences("codebox_prefs", Context.MODE_PRIVATE).getString("device_id", null);
            JSONObject report = new JSONObject();
            report.put("type", "session_report");
            // smart_enabled is included only when true and omitted otherwise.
            if (smartEnabled) {
                report.put("smart_enabled", true);
            }
            // A missing server id leaves the field out but still sends the report.
            if (serverId != null && !serverId.isEmpty()) {
                report.put("server_id", serverId);
            } else {
                SentryLogcatAdapter.w("VpnTunnelService", "Warning: server_id is null or empty in session report");
            }
            if (deviceId != null && !deviceId.isEmpty()) {
                report.put("device_id", deviceId);
            }
            report.put("duration", duration);
            report.put("rx_bytes", rxBytes);
            report.put("tx_bytes", txBytes);
            report.put("max_rx_speed", maxRxSpeed);
            report.put("max_tx_speed", maxTxSpeed);
            // Ping fields are sent only when the service counted pings. Each field has its own
            // unset marker: avg and max must be positive, and min must not be MAX_VALUE. For
            // example, avgPing 0 with count 3 sends no avg_ping.
            if (service.pingCount > 0) {
                if (avgPing > 0) {
                    report.put("avg_ping", avgPing);
                }
                if (minPing != Integer.MAX_VALUE) {
                    report.put("min_ping", minPing);
                }
                if (maxPing > 0) {
                    report.put("max_ping", maxPing);
                }
                SentryLogcatAdapter.d("VpnTunnelService",
                        "Ping stats - avg: " + avgPing + ", min: "
                        + (minPing != Integer.MAX_VALUE ? String.valueOf(minPing) : "not set") + ", max: "
                        + maxPing + ", count: " + service.pingCount);
            } else {
                SentryLogcatAdapter.d("VpnTunnelService", "No ping measurements in this session");
            }
            SentryLogcatAdapter.d("VpnTunnelService", "Sending session report: " + report.toString());
            SentryLogcatAdapter.d("VpnTunnelService", "Report URL: https://metrics.example/");
            SentryLogcatAdapter.d("VpnTunnelService",
                    "Report data - serverId: " + serverId + ", deviceId: " + deviceId + ", duration: " + duration
                    + "ms, rx: " + rxBytes + ", tx: " + txBytes);
            String body = report.toString();
            RequestBody requestBody = RequestBody.create(body, MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://metrics.example/".concat(key));
            requestBuilder.method("POST", requestBody);
            Request request = requestBuilder.build();
            // A new client is built for each report, with 10-second connect and read timeouts; a
            // timeout ends in the SocketTimeoutException branch below.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(10L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(10L, TimeUnit.SECONDS);
            OkHttpClient client = clientBuilder.build();
            // Try-with-resources closes the response and releases its connection even if reading
            // the body fails.
            try (Response response = client.newCall(request).execute()) {
                int code = response.code();
                ResponseBody responseBody = response.body();
                SentryLogcatAdapter.d("VpnTunnelService",
                        "Session report sent, response code: " + code + ", body: "
                        + (responseBody != null ? responseBody.string() : "null"));
                // Only 200 and 201 count as success; any other code is just logged.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
                    SentryLogcatAdapter.w("VpnTunnelService", "Session report returned non-success code: " + code);
                }
            }
        } catch (UnknownHostException e) {
            SentryLogcatAdapter.e("VpnTunnelService", "Failed to send session report: DNS resolution failed", e);
        } catch (SocketTimeoutException e) {
            SentryLogcatAdapter.e("VpnTunnelService", "Failed to send session report: Connection timeout", e);
        } catch (IOException e) {
            SentryLogcatAdapter.e("VpnTunnelService", "Failed to send session report: IO error", e);
        } catch (Exception e) {
            SentryLogcatAdapter.e("VpnTunnelService", "Failed to send session report", e);
        }
    }
}
