/*
 * Maps tunnel events to app-scoped activity status: connected sets 3 and disconnected sets 1.
 */
package app.vbox;

public final class VpnStateListener  {
    public final MainActivity activity;
    public VpnStateListener(MainActivity activity){this.activity=activity;}
    public void onVpnConnected(){activity.setVpnStatus(3,TargetScope.APP);}
    public void onVpnDisconnected(){activity.setVpnStatus(1,TargetScope.APP);}
}
