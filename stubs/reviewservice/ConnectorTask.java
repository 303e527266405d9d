package reviewservice;

import playtasks.TaskCompletionSource;

/** Stand-in for Play Core's connector task: runs the request (no service binding here). */
public final class ConnectorTask implements Runnable {
    public final ServiceConnector connector;
    public final Runnable request;

    public ConnectorTask(ServiceConnector connector, TaskCompletionSource source, TaskCompletionSource result, Runnable request) {
        this.connector = connector;
        this.request = request;
    }

    @Override
    public void run() {
        request.run();
    }
}
