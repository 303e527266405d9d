package app.vbox;

/**
 * Notified when the tunnel service becomes available through AppRuntime.
 */
public interface ServiceConnectionCallback {
    void onServiceConnected();
}
