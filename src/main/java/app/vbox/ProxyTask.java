package app.vbox;

public final class ProxyTask implements Runnable {
    public final int kind;
    public final TProxyService service;
    public final int value;

    public ProxyTask(TProxyService service, int value, int kind) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
		// Kind 0 calls runSwitchServer. Every other kind calls runConnectUnified with the same
		// value.
		switch (kind) {
			case 0:
				TProxyService.runSwitchServer(service, value);
				break;
			default:
				TProxyService.runConnectUnified(service, value);
		}
    }
}
