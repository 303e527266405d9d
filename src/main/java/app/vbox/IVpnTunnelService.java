/*
 * Cross-process contract for controlling the VPN tunnel service and its Xray core, implemented by
 * VpnTunnelBinder. Each call can throw RemoteException when the remote side fails or dies.
 */
package app.vbox;

public interface IVpnTunnelService extends android.os.IInterface {

    void startTunnel(String config, int port, String name, String subtitle, String serverId) throws android.os.RemoteException;

    void stopTunnel() throws android.os.RemoteException;

    int getStatus() throws android.os.RemoteException;


    String getServerId() throws android.os.RemoteException;

    void setServerId(String serverId) throws android.os.RemoteException;

    void switchServer(int port) throws android.os.RemoteException;

    void syncNotifications() throws android.os.RemoteException;

    void applyOverride(String name, String subtitle) throws android.os.RemoteException;

    /**
     * The implementation returns false when the main-thread work times out or the caller is
     * interrupted.
     */
    boolean ensureXrayRunning(String serversJson) throws android.os.RemoteException;

    void stopXray() throws android.os.RemoteException;

    String getObservatoryResults() throws android.os.RemoteException;

    boolean isRunning() throws android.os.RemoteException;

    /**
     * The implementation returns -1 for a server id that has no assigned port.
     */
    int getPortForServerId(String serverId) throws android.os.RemoteException;

    int getSocksPort() throws android.os.RemoteException;

}
