package app.vbox;

public final class CacheKeyHolder {
    /**
     * key may be null. loadSettings returns a holder with a null key when nothing is stored.
     */
    public final CacheKey key;
    public CacheKeyHolder(CacheKey key) { this.key = key; }
}
