package app.vbox;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.tasks.ContextCallback;

public final class ServerTestTask implements Runnable {
	public final ServerTestManager manager;
	public final b8.q_2 baseClient;
	public final int socksPort;
	public final ServerEntry server;
	public final AtomicInteger failures; 
	public final Object lock;
	public final JSONObject[] batch;
	public final int batchSize;
	public final AtomicInteger batchedCount;
	public final CountDownLatch done;
	
	public ServerTestTask(ServerTestManager manager, b8.q_2 baseClient, int socksPort, ServerEntry server, AtomicInteger failures, Object lock, final JSONObject[] batch, final int batchSize, final AtomicInteger batchedCount, CountDownLatch done) {
		this.manager = manager;
		this.baseClient = baseClient;
		this.socksPort = socksPort;
		this.server = server;
		this.failures = failures;
		this.lock = lock;
		this.batch = batch;
		this.batchSize = batchSize;
		this.batchedCount = batchedCount;
		this.done = done;
	}
	
	@Override
	public final void run() {
		final ServerTestManager manager = this.manager;
		final b8.q_2 baseClient = this.baseClient;
		final int socksPort = this.socksPort;
		final ServerEntry server = this.server;
		final AtomicInteger failures = this.failures;
		final Object lock = this.lock;
		final JSONObject[] batch = this.batch;
		final int batchSize = this.batchSize;
		final AtomicInteger batchedCount = this.batchedCount;
		final CountDownLatch done = this.done;
		JSONObject response = new JSONObject();
		long t0 = System.currentTimeMillis();
		try {
			b8.p_2 builder = baseClient.a();
			// Route the probe through the local SOCKS proxy.
			builder.b(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
			b8.q_2 proxiedClient = new b8.q_2(builder);
			b0.c_2 requestBuilder = new b0.c_2();
			requestBuilder.i(server.url);
			b8.v_2 resp = new f8.g_2(proxiedClient, requestBuilder.a()).d();
			try {
				b8.x_2 body = resp.p;
				ServerTestManager.validateIpResponse(server.url, resp, body != null ? body.p() : "");
				long time = System.currentTimeMillis() - t0;
				response.put("time", time);
				manager.submitTask(time, server.id, false);
				manager.failedCount.incrementAndGet();
			} catch (Throwable t) {
				try {
					resp.close();
				} catch (Throwable t2) {
					t.addSuppressed(t2);
				}
				throw t;
			}
			resp.close();
		} catch (Exception ex) {
			failures.incrementAndGet();
			try {
				response.put("time", JSONObject.NULL);
				response.put("error", ex.getMessage());
				manager.submitTask(-1L, server.id, true);
			} catch (Exception e) {
			}
		}
		manager.completedCount.incrementAndGet();
		ContextCallback listener = manager.progressListener;
		if (listener != null) {
			listener.onProgress(manager.completedCount.get(), manager.taskCount, manager.failedCount.get());
		}
		if (manager.resultSink != null) {
			synchronized (lock) {
				try {
					batch[0].put(server.id, response);
					if (batch[0].length() >= batchSize) {
						JSONObject batchJson = new JSONObject();
						batchJson.put("servers", batch[0]);
						manager.resultSink.onBatch(batchJson);
						batchedCount.incrementAndGet();
						batch[0] = new JSONObject();
					}
				} catch (Exception e) {
					io.sentry.android.core.b0_2.e("ServerTestManager", "Error batching result", e);
				}
			}
		}
		done.countDown();
	}
}
