/*
 * Posts one ping result as JSON to a reporting endpoint whose path is the manager's reportKey.
 * run() builds server_id, time and user_ip, sends them with a new OkHttpClient that has a 5-second
 * connect timeout, and logs any exception instead of throwing it.
 */
package app.vbox;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class PingReporter implements Runnable {
	public final ServerTestManager manager;
	public final String serverId;
	public final boolean failed;
	public final long pingTime;
	
	public PingReporter(ServerTestManager manager, String serverId, boolean failed, long pingTime) {
		this.manager = manager;
		this.serverId = serverId;
		this.failed = failed;
		this.pingTime = pingTime;
	}
	
	@Override
	public final void run() {
		try {
			JSONObject payload = new JSONObject();
			String serverId = this.serverId;
			// A null id or IP is sent as an empty string, so each of the three keys always appears
			// in the payload.
			if (serverId == null) serverId = "";
			payload.put("server_id", serverId);
			// A failed probe is reported as time -1, whatever pingTime holds.
			long time = this.failed ? -1L : this.pingTime;
			payload.put("time", time);
			String userIp = manager.userIp;
			if (userIp == null) userIp = "";
			payload.put("user_ip", userIp);
			String json = payload.toString();
			RequestBody requestBody = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url("https://ping.example/" + manager.reportKey);
			requestBuilder.method("POST", requestBody);
			Request request = requestBuilder.build();
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.connectTimeout(5L, TimeUnit.SECONDS);
			OkHttpClient client = builder.build();
			Response response = client.newCall(request).execute();
			// The response is closed unread. Only the sending matters here.
			response.close();
		} catch (Exception e) {
			io.sentry.android.core.SentryLogcatAdapter.e("ServerTestManager", "Report failed", e);
		}
	}
}
