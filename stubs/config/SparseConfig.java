package config;

/** Stand-in for a library default configuration object. */
public final class SparseConfig {
    public static final SparseConfig DEFAULT = new SparseConfig();

    private SparseConfig() {}
}
