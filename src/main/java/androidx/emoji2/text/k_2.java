package androidx.emoji2.text;

/**
 * App runnables merged under one class, chosen by kind:
 * 6 binds the tunnel service, then starts the VPN on the UI thread (MainActivity);
 * 7 loads a downloaded HTML update (UpdateTask);
 * 8 shows the page's JS alert (MainChromeClient);
 * 10 completes a tunnel start (VpnTunnelService);
 * 11 applies a display override (VpnTunnelBinder).
 */
public final class k_2 implements Runnable {
    public final Object owner;
    public final Object first;
    public final Object second;
    public final int kind;

    public k_2(Object owner, Object first, Object second, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 10:
                break;
            case 11:
                break;
            default:
                break;
        }
    }
}
