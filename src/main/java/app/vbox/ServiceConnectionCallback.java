package app.vbox;

/**
 * Notified when the tunnel service becomes available through ServiceLocator.
 */
public interface ServiceConnectionCallback {
    void onServiceConnected();
}
