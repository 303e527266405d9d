/*
 * Runs one of three background jobs picked by kind, over five loosely typed fields whose meaning
 * depends on the constructor. Kind 0 only forwards the same inputs to a new thread running kind 1,
 * which adds server test tasks through the manager. The binder constructor always gives kind 2,
 * which starts the tunnel service and shuts it down if that start throws.
 */
package app.vbox;

import app.report.DiagnosticsHelper;
import org.json.JSONArray;

public final class BackgroundTask implements Runnable {
	//根据kind执行不同逻辑
	//kind 0: 创建子线程运行 kind 1 任务, 线程名称为"ServerTest-addTasks"
	//kind 1: 调用 addTasks, 失败时记录日志并通知服务
	//kind 2: 调用 service.handleStartCommand, 如果失败, 记录日志, 上报异常, 更新状态并停止服务
	
	public final int kind;
	/**
	 * With the first constructor, target is the service and owner is the manager. The binder
	 * constructor puts the binder here, the name in owner, the subtitle in array, the config in
	 * tag and the port in index.
	 */
	public final Object target;
	public final Object owner;
	public final Object array; // JSONArray 或 String
	public final String tag;
	public final int index;
    public BackgroundTask(ServerTestService service, ServerTestManager manager, JSONArray servers, String domain, int batchSize, int kind) {
        this.kind = kind;
        target = service;
        owner = manager;
        this.array = servers;
        this.tag = domain;
        this.index = batchSize;
    }

	// VpnTunnelBinder 构造
	public BackgroundTask(VpnTunnelBinder binder, String config, int port, String name, String subtitle) {
        kind = 2;

		target = binder;
		this.tag = config;
		this.index = port;
		this.owner = name;
		this.array = subtitle;
    }

    @Override
    public final void run() {
		switch (kind) {
			case 0: {
				JSONArray array = (JSONArray) this.array;
				new Thread(new BackgroundTask((ServerTestService) target, (ServerTestManager) owner, array, tag, index, 1), "ServerTest-addTasks").start();
				break;
			}
			case 1: {
				ServerTestService service = (ServerTestService) target;
				try {
					((ServerTestManager) owner).addTasks(service.getApplicationContext(), (JSONArray) array, tag, index);
				} catch (Exception e) {
					io.sentry.android.core.SentryLogcatAdapter.e("ServerTestService", "addTasks failed", e);
					service.handler.post(new ServiceStopper(service, 1));
				}
				break;
			}
			default: {
				VpnTunnelService tunnel = ((VpnTunnelBinder) target).service;
				String name = (String) this.owner;
				String subtitle = (String) this.array;
				// Locking the service object keeps start commands for the same service from
				// overlapping. Cleanup errors after a failed start are dropped, so they cannot
				// hide the error already reported.
				synchronized (tunnel) {
					try {
						tunnel.handleStartCommand(tag, index, name, subtitle);
					} catch (Throwable e) {
						io.sentry.android.core.SentryLogcatAdapter.e("VpnTunnelService", "handleStartCommand failed", e);
						DiagnosticsHelper.captureException("VpnTunnelService.handleStartCommand", e);
						try {
							tunnel.updateStatus(1);
							tunnel.stopSelf();
						} catch (Throwable ignored) {}
					}
				}
				break;
			}
		}
    }
}
