/*
 * Tests one server by fetching its URL through a local SOCKS proxy and timing the request. The
 * outcome is either the time in ms, or a null time with the error message. It goes into a shared
 * JSON batch guarded by lock. When the batch reaches batchSize entries, it is wrapped as a
 * "servers" object, sent to the manager's resultSink and replaced with an empty one. Each run
 * reports the ping, bumps the manager's counters, notifies the progress listener and then counts
 * down done.
 */
package app.vbox;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.tasks.ContextCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ServerTestTask implements Runnable {
	public final ServerTestManager manager;
	public final OkHttpClient baseClient;
	public final int socksPort;
	public final ServerEntry server;
	public final AtomicInteger failures; 
	public final Object lock;
	/**
	 * One-element holder, so whichever task fills the batch can swap in a fresh object. It is read
	 * and replaced only inside synchronized(lock).
	 */
	public final JSONObject[] batch;
	public final int batchSize;
	public final AtomicInteger batchedCount;
	public final CountDownLatch done;
	
	public ServerTestTask(ServerTestManager manager, OkHttpClient baseClient, int socksPort, ServerEntry server, AtomicInteger failures, Object lock, final JSONObject[] batch, final int batchSize, final AtomicInteger batchedCount, CountDownLatch done) {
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
		JSONObject response = new JSONObject();
		long t0 = System.currentTimeMillis();
		try {
			OkHttpClient.Builder builder = baseClient.newBuilder();
			// Route the probe through the local SOCKS proxy.
			builder.proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
			OkHttpClient proxiedClient = builder.build();
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(server.url);
			Response resp = proxiedClient.newCall(requestBuilder.build()).execute();
			try {
				ResponseBody body = resp.body();
				// Throws when the body is not an acceptable answer, which sends the task to the
				// failure path. The time is taken after validation, so it covers both the request
				// and the body read.
				ServerTestManager.validateIpResponse(server.url, resp, body != null ? body.string() : "");
				long time = System.currentTimeMillis() - t0;
				response.put("time", time);
				manager.reportPing(time, server.id, false);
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
			manager.failedCount.incrementAndGet();
			try {
				response.put("time", JSONObject.NULL);
				response.put("error", ex.getMessage());
				manager.reportPing(-1L, server.id, true);
			} catch (Exception e) {
			}
		}
		// Counted on success and failure alike, so completedCount reaches taskCount once every
		// task has passed this point.
		manager.completedCount.incrementAndGet();
		ContextCallback listener = manager.progressListener;
		if (listener != null) {
			listener.onProgress(manager.completedCount.get(), manager.taskCount, manager.failedCount.get());
		}
		if (manager.resultSink != null) {
			synchronized (lock) {
				try {
					batch[0].put(server.id, response);
					// With batchSize 10, the tenth result in a batch triggers the send. Results in
					// a batch that never fills stay in batch[0] after this task ends.
					if (batch[0].length() >= batchSize) {
						JSONObject batchJson = new JSONObject();
						batchJson.put("servers", batch[0]);
						manager.resultSink.sendServerTestResults(batchJson);
						batchedCount.incrementAndGet();
						batch[0] = new JSONObject();
					}
				} catch (Exception e) {
					io.sentry.android.core.SentryLogcatAdapter.e("ServerTestManager", "Error batching result", e);
				}
			}
		}
		done.countDown();
	}
}
