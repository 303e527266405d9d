package measurement;

/** Stand-in for GMS measurement's app identity: getAppId(). */
public final class AppIdentity {
    public String getAppId() {
        return null;
    }
}
