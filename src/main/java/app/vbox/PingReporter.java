package app.vbox;

import com.google.android.gms.internal.measurement.a4_2;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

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
		final ServerTestManager manager = this.manager;
		try {
			JSONObject payload = new JSONObject();
			String serverId = this.serverId;
			if (serverId == null) serverId = "";
			payload.put("server_id", serverId);
			long time = this.failed ? -1L : this.pingTime;
			payload.put("time", time);
			String userIp = manager.pendingKey;
			if (userIp == null) userIp = "";
			payload.put("user_ip", userIp);
			String json = payload.toString();
			Pattern pattern = b8.o_2.c;
			b8.t_2 requestBody = b8.t_2.c(json, a4_2.o("application/json; charset=utf-8"));
			b0.c_2 requestBuilder = new b0.c_2();
			requestBuilder.i("https://ping.example/" + manager.serverUrl);
			requestBuilder.f("POST", requestBody);
			b8.s_2 request = requestBuilder.a();
			b8.p_2 builder = new b8.p_2();
			TimeUnit timeUnit = TimeUnit.SECONDS;
			builder.a(5L);
			b8.q_2 client = new b8.q_2(builder);
			b8.v_2 response = new f8.g_2(client, request).d();
			response.close();
		} catch (Exception e) {
			io.sentry.android.core.b0_2.e("ServerTestManager", "Report failed", e);
		}
	}
}
