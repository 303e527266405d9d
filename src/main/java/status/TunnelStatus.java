package status;

/**
 * Tunnel status codes. Internal codes are the service's: 1 disconnected, 2 connecting, 3 connected;
 * 4 and 5 are further in-between states. The wire code, sent in broadcasts and returned by getStatus(),
 * is the internal code less one; 0 stands for no status.
 */
public final class TunnelStatus {
    private TunnelStatus() {}

    /** Internal code to wire code. */
    public static int code(int status) {
        return status > 0 ? status - 1 : -1;
    }

    /** Wire code to internal code; anything out of range is 0, no status. */
    public static int fromCode(int code) {
        return code >= 0 && code <= 4 ? code + 1 : 0;
    }

    /** Name of an internal code as the page and the logs read it. */
    public static String name(int status) {
        switch (status) {
            case 3:
                return "connected";
            case 2:
            case 4:
            case 5:
                return "connecting";
            default:
                return "disconnected";
        }
    }
}
