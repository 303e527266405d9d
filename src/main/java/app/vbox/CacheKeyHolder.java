package app.vbox;

public final class CacheKeyHolder {
    /**
     * key may be null. loadSettings returns a holder with a null key when nothing is stored.
     */
    public final ServerProfile key;
    public CacheKeyHolder(ServerProfile key) { this.key = key; }
}
